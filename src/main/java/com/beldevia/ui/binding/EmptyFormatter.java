/*
 * Maps blank text to null and null to empty text, and hands every other conversion to the wrapped
 * Format.
 */
package com.beldevia.ui.binding;

import com.jgoodies.binding.BindingUtils;

import java.text.Format;
import java.text.ParseException;

import javax.swing.JFormattedTextField;

/**
 * An AbstractFormatter that parses blank string as null; all others are
 * delegated.
 */
public class EmptyFormatter extends JFormattedTextField.AbstractFormatter {

	private final Format format;

	public EmptyFormatter(Format format) {
		this.format=format;
	}
	
	@Override
	public Object stringToValue(String s) throws ParseException {
		// Blank input yields null instead of a ParseException from the Format.
		if(BindingUtils.isBlank(s)) return null; 
		return format.parseObject(s);
	}
	
	@Override
	public String valueToString(Object v) throws ParseException {
		if(v==null) return "";
		return format.format(v);
	}

}
