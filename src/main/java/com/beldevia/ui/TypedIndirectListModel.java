/*
 * Joins the JGoodies IndirectListModel with TypedListModel, so callers get getElementAt typed as
 * T. Each constructor only forwards to the matching IndirectListModel constructor, and the
 * inherited getElementAt satisfies the interface.
 */
package com.beldevia.ui;

import com.jgoodies.binding.list.IndirectListModel;
import com.jgoodies.binding.value.ValueModel;

import java.util.List;

import javax.swing.ListModel;

/**
 * An IndirectListModel that is also a TypedListModel.
 */
public class TypedIndirectListModel<T> extends IndirectListModel<T> implements TypedListModel<T>
{
   public TypedIndirectListModel()
   {
      super();
   }

   public TypedIndirectListModel(List<T> list)
   {
      super(list);
   }

   public TypedIndirectListModel(ListModel listModel)
   {
      super(listModel);
   }

   public TypedIndirectListModel(T[] listItems)
   {
      super(listItems);
   }

   public TypedIndirectListModel(ValueModel listHolder)
   {
      super(listHolder);
   }
   
   

}
