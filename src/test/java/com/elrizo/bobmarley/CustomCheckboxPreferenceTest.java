/*
 * Checks that binding CustomCheckboxPreference turns off single-line mode on its title. It uses
 * the support library's stock preference layout and sets the title to single line before binding,
 * so the assertion can pass only if onBindViewHolder changes it.
 */
package com.elrizo.bobmarley;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleWraps() {
        Context context = RuntimeEnvironment.getApplication();
        // Inflated without a parent, so the view is bound on its own, outside any list.
        View view = LayoutInflater.from(context).inflate(android.support.v7.preference.R.layout.preference, null);
        TextView title = view.findViewById(android.R.id.title);
        title.setSingleLine(true);

        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough that it has to wrap over more than one line");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        assertFalse(title.isSingleLine());
    }
}
