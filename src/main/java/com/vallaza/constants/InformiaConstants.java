package com.vallaza.constants;

/**
 * Root of the constant interfaces of the program (com.vallaza.archive.constants.InformiaArchiveConstants
 * extends it). It holds no constants of its own: every name the code uses is declared in the
 * sub-interfaces or classes that need it.
 */
public interface InformiaConstants {
}
