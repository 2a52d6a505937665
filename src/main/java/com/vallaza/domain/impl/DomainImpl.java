package com.vallaza.domain.impl;

import java.io.Serializable;

/**
 * Base class of the domain beans. It holds no state; beans extend it so they can be kept in
 * sessions and serialized.
 */
public class DomainImpl implements Serializable {

	private static final long serialVersionUID = 1L;

	public DomainImpl() {
	}
}
