/*
 * Checks dynamic profiling under both weaving engines. The ASM test starts a host, polls the agent
 * log until the included method is woven, and then edits the running agent's config to include
 * another method. The agent must weave that method and redefine the loaded class. The BCEL test
 * runs the host to its end and reads the dumped class to see which methods carry the trace hook.
 */
package com.quavilix.j2ee.agent.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/** The methods named by instrument.dynamic.profile.include/exclude records are woven. */
public class DynamicProfileTest {

	/**
	 * A record prefix that each test completes with a method part; parameter types in that part
	 * are separated by '!'.
	 */
	private static final String PRICE = "instrument.dynamic.profile.include1=APC,METHOD,N,host.PriceService,";

	/**
	 * Polls up to 150 times at 200 ms, about 30 s, then asserts so that a timeout fails with the
	 * missing text.
	 */
	private static void awaitLog(AgentHome home, String text) throws Exception {
		for (int i = 0; i < 150 && !home.agentLog().contains(text); i++) {
			Thread.sleep(200);
		}
		assertTrue(text, home.agentLog().contains(text));
	}

	/** The ASM engine weaves the included method, and a config change re-weaves the loaded class. */
	@Test
	public void includedMethodIsWovenAndAConfigChangeReinstrumentsIt() throws Exception {
		AgentHome home = new AgentHome().config(PRICE + "price(String!int),ALL,0,N,N");
		Process host = AgentHome.java(home.agentOptions(), File.createTempFile("host", ".out"), BcelEngineTest.HOST, "1000", "120");
		try {
			awaitLog(home, "DynamicProfile START >host.PriceService.price");
			assertFalse(home.agentLog().contains("DynamicProfile START >host.PriceService.discount"));

			// AgentHome.config removes every line starting with the include1 key, so this record
			// replaces the price record rather than adding to it.
			home.config(PRICE + "discount(int),ALL,0,N,N");
			awaitLog(home, "DynamicProfile START >host.PriceService.discount");
			// The class was already loaded, so the new include takes effect only through
			// redefineClasses.
			awaitLog(home, "Call redefineClasses(Class), className=host.PriceService, sucess");
		} finally {
			// The host is killed even if a wait fails.
			host.destroyForcibly();
		}
	}

	/** The BCEL engine's dynamic mode (BCELInst3): a class include less a method exclude. */
	@Test
	public void bcelWeavesTheIncludedClassLessTheExcludedMethod() throws Exception {
		// Includes every public method of PriceService and excludes discount(int), so only price
		// may carry the hook.
		AgentHome home = new AgentHome().config("logging.instrument.dump.class.enable=true",
				"instrument.dynamic.profile.include1=APC,CLASS,N,host.PriceService,*,PUBLIC,0,N,N",
				"instrument.dynamic.profile.exclude1=METHOD,N,host.PriceService,discount(int)");
		String out = AgentHome.run(BcelEngineTest.bcelOptions(home), 60, BcelEngineTest.HOST, "1000");
		// The woven program must still print its normal results.
		assertTrue(out, out.contains("price 8 90"));
		assertTrue(BcelEngineTest.classLog(home, "_inst_classes.txt").contains("type=APC, className=host.PriceService"));
		assertEquals(Arrays.asList("price"), BcelEngineTest.wovenMethods(home, "host.PriceService"));
	}
}
