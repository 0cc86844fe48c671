/*
 * Hands out one object fixed at construction, passing it through ValueValidator.validate each time
 * value() is called.
 */
package org.dmfs.dav.resources;

import g.a.n.k.a_2;

public final class ConstantValue implements a_2 {
    private final Object value;

    public ConstantValue(Object value) {
        this.value = value;
    }

    @Override
    public final Object value() {
        Object value = this.value;
        ValueValidator.validate(value);
        return value;
    }
}
