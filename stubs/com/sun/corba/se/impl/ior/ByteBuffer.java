/*
 * Stand-in for the JDK 8 internal growable byte buffer com.sun.corba.se.impl.ior.ByteBuffer,
 * which JDK 11 and later no longer ship.
 */
package com.sun.corba.se.impl.ior;

import java.util.Arrays;

public class ByteBuffer {

    private byte[] elementData = new byte[10];

    private int elementCount;

    public void append(byte value) {
        if (elementCount == elementData.length) {
            elementData = Arrays.copyOf(elementData, elementData.length * 2);
        }
        elementData[elementCount++] = value;
    }

    public void trimToSize() {
        elementData = Arrays.copyOf(elementData, elementCount);
    }

    public boolean isEmpty() {
        return elementCount == 0;
    }

    public byte[] toArray() {
        return elementData;
    }
}
