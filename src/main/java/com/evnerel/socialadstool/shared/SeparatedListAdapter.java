package com.evnerel.socialadstool.shared;

import android.content.Context;
import android.widget.Adapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps a list's sections in the order they are added, each status with the adapter that holds
 * its rows. A section added again under the same name takes the newer adapter.
 */
public class SeparatedListAdapter {
	private final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();

	public SeparatedListAdapter(Context context) {
	}

	public void addSection(String section, Adapter adapter) {
		sections.put(section, adapter);
	}
}
