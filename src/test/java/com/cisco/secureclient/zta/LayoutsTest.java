/*
 * Inflates each layout in R.layout through the view binding class generated for it, inside a
 * running MainActivity so the app theme applies. It finishes by checking how many layouts there
 * are.
 */
package com.cisco.secureclient.zta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.LayoutInflater;
import com.cisco.secureclient.zta.service.ZtnaService;
import androidx.viewbinding.ViewBinding;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout of R.layout inflates in the app theme through its first-commit binding class. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    @Test
    public void everyLayoutInflatesThroughItsBinding() throws Exception {
        // MainActivity, unbound: activity_main's nav host starts HomeFragment, which needs it
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), ZtnaService.class));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getApplicationInfo().theme is the theme the manifest sets on the application, so it is
        // checked against Theme_ZTNA.
        assertEquals(R.style.Theme_ZTNA, activity.getApplicationInfo().theme);
        LayoutInflater inflater = activity.getLayoutInflater();
        int count = 0;
        for (Field layout : R.layout.class.getFields()) {
            StringBuilder name = new StringBuilder();
            // The binding name comes from the layout name: fragment_home splits into fragment and
            // home, giving FragmentHomeBinding in the databinding package.
            for (String part : layout.getName().split("_")) {
                name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
            Class<?> binding = Class.forName("com.cisco.secureclient.zta.databinding." + name + "Binding");
            // The static inflate(LayoutInflater) of each binding is called reflectively with a
            // null receiver.
            Method inflate = binding.getMethod("inflate", LayoutInflater.class);
            // bind() throws naming the first required view the layout lacks
            ViewBinding result = (ViewBinding) inflate.invoke(null, inflater);
            assertNotNull(layout.getName(), result.getRoot());
            count++;
        }
        // The count pins the number of layouts, so adding or removing one means changing this
        // number.
        assertEquals(21, count);
    }
}
