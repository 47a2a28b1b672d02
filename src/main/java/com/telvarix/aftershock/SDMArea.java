/*
 * Area subtype that only passes its name and path to Area.
 */
package com.telvarix.aftershock;

public class SDMArea extends Area {

	SDMArea(String name, String path) {
		super(name, path);
	}
}
