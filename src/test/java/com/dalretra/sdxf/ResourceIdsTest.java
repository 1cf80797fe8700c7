/*
 * Checks every int field of the nested classes of R against the app's resources. For each id, the
 * type name and entry name Android reports must equal the nested class's name and the field's
 * name. Style names use '.' where the fields use '_', so those are translated before comparing.
 * The fixed total of 395 makes the test fail when fields are added or removed without this number
 * being changed.
 */
package com.dalretra.sdxf;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every field of the hand-written R.java names the resource that aapt built under the same number. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void everyFieldOfRNamesItsResource() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                String name = field.getName();
                if (type == R.style.class) {
                    // A field Foo_Bar in R.style is compared as the resource name Foo.Bar.
                    name = name.replace('_', '.');
                }
                assertEquals(type.getSimpleName() + "/" + name,
                        res.getResourceTypeName(field.getInt(null)) + "/" + res.getResourceEntryName(field.getInt(null)));
                checked++;
            }
        }
        assertEquals(395, checked);
    }
}
