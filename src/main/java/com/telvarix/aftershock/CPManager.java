/*
 * Hands out code page convertors, building each at most once and keeping it in a name-keyed map
 * for later calls.
 */
package com.telvarix.aftershock;

import com.telvarix.aftershock.intl.CP1125;
import com.telvarix.aftershock.intl.CP866;

import java.util.HashMap;

public class CPManager {
	private HashMap<String, CP> codepages = new HashMap<String, CP>();

	CPManager() {
		
	}
	public void assignConvertor(FTNMessage message) {
		message.setTextConvertor(getConvertor(message.getEncoding()));
	}
	/**
	 * Only CP1125 is recognised by name. Any other name, unknown ones included, gets the shared
	 * CP866 convertor, which is cached under CP866 and not under the requested name.
	 */
	public CP getConvertor(String cpName) {
		CP convertor;
		convertor = codepages.get(cpName);
		if (convertor != null) {
			return convertor;
		}
		if (cpName.equals("CP1125")) {
			convertor  = new CP1125();
			codepages.put("CP1125", convertor);
			return convertor;
		}
		convertor = codepages.get("CP866");
		if (convertor != null) {
			return convertor;
		}
		convertor = new CP866();
		codepages.put("CP866", convertor);
		return convertor;
	}
}
