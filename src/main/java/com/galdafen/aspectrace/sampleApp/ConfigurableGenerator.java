package com.galdafen.aspectrace.sampleApp;

import java.util.Properties;

/**
 * A processor, listener or resolver that reads its settings from the generator's properties.
 */
public interface ConfigurableGenerator {
	public void configure(Properties config);
}
