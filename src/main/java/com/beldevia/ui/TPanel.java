package com.beldevia.ui;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class TPanel {    
   
   /**
    * The FlowLayout here is centered, with zero horizontal and vertical gaps.
    */
   public static JPanel getThinPanel() {
      return new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
   }
   
   /**
    * Creates a panel with the given components, using the default flow layout.
    * 
    * Has an empty border of no size around the components, so that it can be used almost
    * like a button. 
    * @param components the components to put in the panel
    * @return JPanel with those components
    */
   public static JPanel wrap(Component... components) {
      // The default JPanel FlowLayout is centered with 5-pixel gaps. That is the only difference
      // from thinWrap.
      JPanel p = new JPanel();
      // createEmptyBorder() has zero insets on every side.
      p.setBorder(BorderFactory.createEmptyBorder());
      // With no components, the result is an empty panel.
      for (Component c: components)
         p.add(c);
      return p;
   }   
   
   /**
    * Creates a panel with the given components, centered with no hgap or vgap
    * between any components.
    * 
    * Has an empty border of no size around the components, so that it can be used almost
    * like a button. 
    * @param components the components to put in the panel
    * @return JPanel with those components
    */
   public static JPanel thinWrap(Component... components) {
      JPanel p = getThinPanel();
      p.setBorder(BorderFactory.createEmptyBorder());
      for (Component c: components)
         p.add(c);
      return p;
   }
}
