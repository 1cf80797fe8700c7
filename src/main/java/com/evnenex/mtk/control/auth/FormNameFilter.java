/*
 * Selects only the form element whose name attribute equals the name given at construction. The
 * superclass does the FormTag class check and this class adds the name comparison, so it can be
 * passed to an htmlparser parse to find one named form.
 */
package com.evnenex.mtk.control.auth;

import org.htmlparser.Node;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.FormTag;

/**
 * Filter for a form with the specified name.
 */
final class FormNameFilter extends NodeClassFilter {
	/** Form name to accept. */
	private String formName = null;
	final PortalAuthenticator owner;

	public FormNameFilter(PortalAuthenticator mac,String name) {
		super(FormTag.class);
		formName = name;
		this.owner = mac;
	}

	/**
	 * Accept the tag if the class is FormTag and the name matches the one provided in
	 * the constructor.
	 * @param node The node to check.
	 * @return <code>true</code> if the tag corresponds to the form of interest.
	 */
	@Override
	final public boolean accept(Node node) {
		boolean ret = false;
		if (super.accept(node)) {
			// Super class accepts FormTag. just check the form name.
			if (node instanceof FormTag) {
				FormTag form = (FormTag)node;
				// The name comparison is case-sensitive. A form with no name attribute never
				// matches, because equals returns false for a null argument.
				ret = (formName != null & formName.equals(form.getFormName()));
			}
		}
		return(ret);
	}

}
