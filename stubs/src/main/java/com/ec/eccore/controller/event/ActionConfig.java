// Stand-in for the host framework's configured screen action: the business action classes it runs.
package com.ec.eccore.controller.event;

import java.util.ArrayList;
import java.util.List;

public class ActionConfig {

	private final List<BusinessActionConfig> businessActionClassConfigs = new ArrayList<BusinessActionConfig>();

	public List<BusinessActionConfig> getBusinessActionClassConfigs() {
		return businessActionClassConfigs;
	}
}
