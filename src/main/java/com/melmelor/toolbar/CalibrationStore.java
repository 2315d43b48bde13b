/*
 * Keeps the list of saved calibrations and which one is selected, mirrored in SharedPreferences. A
 * default Calibration always sits at index 0, and stored entries fill indices 1 to count. The
 * constructor loads them and save writes them back under the same keys.
 */
package com.melmelor.toolbar;

import android.content.SharedPreferences;

import com.melmelor.toupview.popWindow.Calibration;

import java.util.ArrayList;
import java.util.List;

public class CalibrationStore {
    // 当前选择的
    public int selectedIndex;
    // 当前数量
    public int count;
    // 校准的列表
    public List<Calibration> items;

    private final SharedPreferences prefs;
    /**
     * Stored entry i lands at items index i+1. For example, cali_count 2 gives [default, item_0,
     * item_1]. A missing name reads as "NA", a missing scale as 1.0f and a missing unit as 0.
     */
    CalibrationStore(SharedPreferences prefs) {
        this.prefs = prefs;
        count = prefs.getInt("cali_count", 0);
        items = new ArrayList<>();
        items.add(new Calibration());
        for(int i = 0; i < count; i++) {
            String name = prefs.getString("item_"+i, "NA");
            float scale = prefs.getFloat(name+"_scale", 1.0f);
            int unit = prefs.getInt(name+"_unit", 0);
            items.add(new Calibration(name, unit, scale));
        }
        selectedIndex = prefs.getInt("Config_CaliIndex", 0);
    }

    public void add(Calibration cal) {
        count++;
        items.add(cal);
        // The new entry becomes the selection. With three items already present it gets index 3.
        selectedIndex = items.size() - 1;
    }

    /**
     * Removing an earlier entry shifts the selection down so it stays on the same calibration.
     * Removing the selected one resets the selection to 0. Entry 0, the default, stays.
     */
    public void remove(int index) {
        if(index < 1 || index > count) return;
        items.remove(index);
        count--;
        if(selectedIndex > index) {
            selectedIndex--;
        }
        else if(selectedIndex == index){
            selectedIndex = 0;
        }
    }

    public Calibration current() {
        return items.get(selectedIndex);
    }

    public void save() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("cali_count", count).apply();
        editor.putInt("Config_CaliIndex", selectedIndex).commit();
        // items.get(i+1) skips the default, so it is never written. Unit and scale are keyed by
        // name, so entries with the same name share those values when loaded.
        for(int i = 0; i < count; i++) {
            Calibration cali = items.get(i+1);
            editor.putString("item_"+i, cali.name).commit();
            editor.putInt(cali.name+"_unit", cali.unit).commit();
            editor.putFloat(cali.name+"_scale", cali.scale).commit();
        }
    }

}
