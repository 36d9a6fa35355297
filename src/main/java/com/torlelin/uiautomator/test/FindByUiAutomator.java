/*
 * Turns UiSelectors into JSON entries holding a matched element's class name and bounds, appended
 * to the caller's JSONArray. findByAll expands each selector without an explicit index over
 * instances 0, 1, 2 and so on. findBy checks each selector once. A selector that fails is logged
 * and skipped, so the remaining selectors are still tried.
 */
package com.torlelin.uiautomator.test;

import androidx.test.uiautomator.UiObject;
import androidx.test.uiautomator.UiObjectNotFoundException;
import androidx.test.uiautomator.UiSelector;
import android.util.Log;

import com.torlelin.uiautomator.test.utils.UiaLogger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindByUiAutomator {

    public static void findByAll(JSONArray list, List<UiSelector> parsedSelectors){
        UiaLogger.i("selectors size " + parsedSelectors.size());
        long start = System.currentTimeMillis();
        for(UiSelector selector : parsedSelectors){
            if(selector == null){
                continue;
            }
            try {
                UiaLogger.i("Find elements matching selector: " + selector.toString());
                // Tests the selector's text form, ignoring case, for "instance" to detect an
                // explicit index. An attribute value containing that word takes this path as well.
                if(selector.toString().toLowerCase().contains("instance")){
                    findBySingleSelector(list, selector);
                }else {

                    int i = 0;
                    // The loop ends at the first index whose lookup throws. With three matching
                    // elements, instances 0 to 2 are added and instance 3 breaks out.
                    while (selector.instance(i) != null) {
                        try {
                            findBySingleSelector(list, selector.instance(i++));
                        } catch (Exception e) {
                            Log.e("Auto", "Failed to find selector " + selector.toString());
                            break;
                        }
                    }
                }
            }catch (Exception e){
                Log.e("Auto", "Failed to find selector " + selector.toString());
            }
        }
        UiaLogger.d("findByAll took " + (System.currentTimeMillis() - start));
    }

    /**
     * Unlike findByAll, this does not expand instances: each selector adds at most one entry.
     */
    public static void findBy(JSONArray list, List<UiSelector> parsedSelectors){
        for(UiSelector selector : parsedSelectors){
            try{
                findBySingleSelector(list, selector);
            }catch (Exception e){
                Log.e("Auto", "Failed to find selector " + selector.toString());
            }
        }
    }

    private static void findBySingleSelector(JSONArray list, UiSelector selector) throws UiObjectNotFoundException, JSONException {
        if(selector != null) {
            JSONObject selec = new JSONObject();
            UiObject obj = CommandExecutor.device.findObject(selector);
            // Waits only 20 ms for the element. A missing element throws, and both callers catch
            // that.
            if(obj == null || !obj.waitForExists(20)){
                throw new RuntimeException("Selector does not exist");
            }
            // Times only the property reads and JSON building, not the lookup and wait above.
            long start = System.currentTimeMillis();
            selec.put("clazz", obj.getClassName());
            selec.put("bounds", BoundsLocator.getBoundsLocatorInDump(obj.getBounds()));
            list.put(selec);
            Log.i("Auto", "added " + selec.toString() + " action took " + (System.currentTimeMillis() - start));
        }
    }
}
