package com.talnovia.vinscanner;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.talnovia.android.scanner.library.ResultValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VinEntryTest {

    @Test
    public void vinRule() {
        assertTrue(VINValidator.validate("1M8GDM9AXKP042788"));
        assertTrue(VINValidator.validate("11111111111111111"));
        assertTrue(VINValidator.validate("5GZCZ43D13S812715"));
        assertFalse(VINValidator.validate("1M8GDM9AXKP042789"));
        assertFalse(VINValidator.validate("1M8GDM9AXKP04278"));
        assertFalse(VINValidator.validate("1M8GDM9AXKP0427880"));
        assertFalse(VINValidator.validate("IM8GDM9AXKP042788"));
        assertFalse(VINValidator.validate("1M8GDM9AXKPO42788"));
        assertFalse(VINValidator.validate("1M8GDM9AXKPQ42788"));
        assertFalse(VINValidator.validate("1m8gdm9axkp042788"));
        assertFalse(VINValidator.validate(null));
    }

    @Test
    public void decodedResultRule() {
        ResultValidator validator = ResultValidator.getInstance();
        assertTrue(validator.isValid("1M8GDM9AXKP042788"));
        assertTrue(validator.isValid(" ~"));
        assertFalse(validator.isValid(""));
        assertFalse(validator.isValid("1M8\u0001GDM"));
        assertFalse(validator.isValid("1M8GDM\u00e9"));
    }

    @Test
    public void typedVinIsCheckedAndHandedToThePage() {
        MainActivity activity = Launch.main();
        View fragmentView = showEnterVin(activity);
        EditText vinText = fragmentView.findViewById(R.id.vinText);
        View invalid = fragmentView.findViewById(R.id.invalidVinText);
        assertEquals(View.GONE, invalid.getVisibility());

        vinText.setText("1M8GDM9AXKP042789");
        fragmentView.findViewById(R.id.doneButton).performClick();
        assertEquals(View.VISIBLE, invalid.getVisibility());
        invalid.setVisibility(View.GONE);
        vinText.setText("");
        fragmentView.findViewById(R.id.doneButton).performClick();
        assertEquals(View.VISIBLE, invalid.getVisibility());

        vinText.setText("1M8GDM9AXKP042788");
        fragmentView.findViewById(R.id.doneButton).performClick();
        Launch.idle();
        assertEquals("javascript:showResult('1M8GDM9AXKP042788', null, null);", Launch.lastUrl());
        assertSame(activity.findViewById(R.id.contentPanel), Launch.webView().getParent());

        fragmentView = showEnterVin(activity);
        ((CheckBox) fragmentView.findViewById(R.id.isVintage)).setChecked(true);
        ((EditText) fragmentView.findViewById(R.id.vinText)).setText("FORD 1931");
        fragmentView.findViewById(R.id.doneButton).performClick();
        assertEquals("javascript:showResult('FORD 1931', null, null);", Launch.lastUrl());
    }

    /**
     * Hosts EnterVINFragment in contentPanel as MainActivity.loadEnterVINFragment does.
     */
    private static View showEnterVin(MainActivity activity) {
        EnterVINFragment fragment = EnterVINFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction()
            .replace(R.id.contentPanel, fragment, "EnterVINFragment").commitNow();
        return fragment.getView();
    }
}
