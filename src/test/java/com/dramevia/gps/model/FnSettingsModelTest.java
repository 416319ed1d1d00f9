package com.dramevia.gps.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FnSettingsModelTest {

    @Test
    public void bothServersFormsReadAlikeAndMissingValuesAreEmpty() throws Exception {
        JSONObject van = new JSONObject().put("name", "Delivery van").put("sim_number", "+919845012345")
                .put("model", "setdigout 1").put("vin", "setdigout 0").put("object_expire_dt", "2035-12-31")
                .put("device", "Teltonika FMB920").put("plate_number", "KA 01 AB 1234").put("odometer", "48210")
                .put("sensors", new JSONObject().put("1", new JSONObject().put("name", "IGNITION")));
        for (String stored : new String[]{van.toString(), new JSONArray().put(van).toString()}) {
            FnSettingsModel model = new FnSettingsModel(stored);
            assertEquals("Delivery van", model.getName());
            assertEquals("+919845012345", model.getSimNumber());
            assertEquals("setdigout 1", model.getModel());
            assertEquals("setdigout 0", model.getVin());
            assertEquals("2035-12-31", model.getObjectExpireDate());
            assertEquals("Teltonika FMB920", model.getDevice());
            assertEquals("KA 01 AB 1234", model.getPlateNumber());
            assertEquals("48210", model.getOdometer());
            assertEquals("IGNITION", model.getSensorJsonObject().getJSONObject("1").getString("name"));
        }

        FnSettingsModel spare = new FnSettingsModel(new JSONArray().put(new JSONObject().put("name", "Spare car")).toString());
        assertEquals("Spare car", spare.getName());
        assertEquals("", spare.getModel());
        assertNull(spare.getSensorJsonObject());
        FnSettingsModel unknown = new FnSettingsModel("");
        assertEquals("", unknown.getName());
        assertEquals("", unknown.getSimNumber());
    }
}
