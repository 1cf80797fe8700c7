/*
 * Callback given an old and a new Property when notifyChanged runs.
 */
package com.evnenex.core2;

public interface PropertyListener {
    void onChanged(Property property, Property property2);
}
