/*
 * Checked exception whose message joins the code and error message of a Meta.
 */
package com.zaldaro.api.lib.model;

import com.zaldaro.api.lib.domain.Meta;

public class MetaException extends Exception {
	private static final long serialVersionUID = 1L;

	public MetaException(Meta meta) {
		super("API error: " + meta.code + ", " + meta.errorMessage);
	}
}
