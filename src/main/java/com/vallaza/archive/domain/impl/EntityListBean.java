package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;

/**
 * One row of an entity list shown by the console (EntityListCommand).
 */
public class EntityListBean extends DomainImpl {
}
