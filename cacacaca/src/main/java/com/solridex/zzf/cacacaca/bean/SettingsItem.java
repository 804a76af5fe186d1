package com.solridex.zzf.cacacaca.bean;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A row of the settings list: its name, icon and the case id it opens.
 */
@Data
@AllArgsConstructor
public class SettingsItem {
    private String name;
    private int iconRes;
    private int position;
}
