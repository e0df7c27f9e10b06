/*
 * Gson adapter for TestData that first turns the weight and trigger_amount members into JSON
 * numbers, accepting a decimal comma. It then hands the adjusted object to a separate Gson with a
 * fixed date pattern. The result is the parsed TestData, or null if that second parse throws.
 */
package com.tornevex.ketoscanmini.Helper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.util.MyLog;

import java.lang.reflect.Type;

public class TestDataDeserializer implements JsonDeserializer<TestData> {
    @Override
    public TestData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The cast expects a JSON object; any other element type throws ClassCastException here.
        JsonObject jsonObject = (JsonObject) json;

        // Numbers may arrive as strings with a decimal comma; normalize them before parsing
        if (jsonObject.has("weight")) {
            String weightString = jsonObject.get("weight").getAsString();
            MyLog.log("TestDataDeserializer", "weight change");
            Float weightValue = 0.0f;
            // "72.5" parses directly. "72,5" fails, is rewritten to "72.5" and gives 72.5. Text
            // that fails both ways keeps 0.0, which is still written back.
            try {
                weightValue = Float.valueOf(weightString);
            } catch (NumberFormatException e) {
                try {
                    String weight = weightString.replace(",", ".");
                    weightValue = Float.valueOf(weight);
                } catch (Exception der) {
                }
            }
            MyLog.log("TestDataDeserializer", "weight change weightString: " + weightString);
            MyLog.log("TestDataDeserializer", "weight change weightValue: " + weightValue);
            // addProperty replaces the original string with the number, so the later parse sees a
            // numeric weight.
            jsonObject.addProperty("weight", weightValue);
        }
        if (jsonObject.has("trigger_amount")) {
            String amountString = jsonObject.get("trigger_amount").getAsString();
            MyLog.log("TestDataDeserializer", "trigger_amount change");
            // Uses the same two-step parse as weight but with a double, so 1,25 becomes 1.25 and
            // unparseable text ends as 0.
            double amountValue = 0;
            try {
                amountValue = Double.valueOf(amountString);
            } catch (NumberFormatException e) {
                try {
                    String amount = amountString.replace(",", ".");
                    amountValue = Double.valueOf(amount);
                } catch (Exception der) {
                }
            }
            MyLog.log("TestDataDeserializer", "trigger_amount change weightString: " + amountString);
            MyLog.log("TestDataDeserializer", "trigger_amount change weightValue: " + amountValue);
            jsonObject.addProperty("trigger_amount", amountValue);
        }

        MyLog.log("TestDataDeserializer", "weight change jsonObject.toString(): " + jsonObject.toString());

        TestData t = null;
        try {
            // This Gson is built with no adapters registered on its builder. Date fields are read
            // with the pattern yyyy-MM-dd HH:mm:ss, and a mismatch lands in the catch.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

            t = gson.fromJson(jsonObject.toString(), TestData.class);

        } catch (Exception e) {
            MyLog.log("TestDataDeserializer", "weight change gson exception: " + e.toString());
        }
        MyLog.log("TestDataDeserializer", "weight change testDataList.toString(): " + String.valueOf(t));

        return t;
    }
}
