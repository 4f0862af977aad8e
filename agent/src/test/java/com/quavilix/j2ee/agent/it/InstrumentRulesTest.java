/*
 * Checks, in this JVM with no host, how dynamic profile records parse and match, that the ASM and
 * BCEL sides print the same short parameter lists from descriptors, how daemon method records
 * parse, and that LoadingClassSet keeps every class recorded from threads running at once. The
 * first two tests build their own configs; only the last one uses the LoadingClassSet singleton.
 */
package com.quavilix.j2ee.agent.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.junit.Test;

import com.dalrimex.j2ee.agent.bcel.InstUtil;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfig;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfigItem;
import com.dalrimex.j2ee.agent.bcel.entity.JavaDaemonMethodConfig;
import com.dalrimex.j2ee.agent.bcel.entity.LoadClass;
import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.asm.config.DynamcProfileWarpConf;
import com.quavilix.j2ee.agent.util.DescriptorUtilV2;
import com.quavilix.j2ee.agent.util.LoadingClassSet;

/** The rules the instrumentation jobs rest on: profile records, their matching, descriptors. */
public class InstrumentRulesTest {

	/**
	 * A method of public class host/PriceService (class-file version 52, Java 8; access flag 1,
	 * public) that implements host/OrderService, so records on either name can match it.
	 */
	private static ClassDesc method(String name, String desc) {
		ClassDesc d = new ClassDesc();
		d.set(52, 1, "host/PriceService", null, "java/lang/Object", new String[] { "host/OrderService" });
		d.mehtodName = name;
		d.desc = desc;
		return d;
	}

	@Test
	public void includeAndExcludeRecordsParseAndMatch() throws Exception {
		DynamicProfileConfig include = new DynamicProfileConfig(false);
		// The record writes parameter types apart with "!", and the item is expected to hold them
		// apart with commas: price(String!int) becomes price(String,int).
		include.addDynamicProfileConfig("APC,METHOD,N,host.PriceService,price(String!int),ALL,0,N,N");
		include.addDynamicProfileConfig("NJ2EE,CLASS,Y,host.OrderService,*,PUBLIC,1,P,N");
		DynamicProfileConfigItem price = (DynamicProfileConfigItem) include.getDynamicProfileConfigItemList().get(0);
		assertEquals("price(String,int)", price.methodName);
		assertEquals(41, price.type);
		assertTrue(include.includeNJ2EE);
		// This six-field record must fail parseConfig, while the nine-field records above are
		// accepted.
		assertFalse(new DynamicProfileConfigItem(include, false, "APC,CLASS,N,host.PriceService,*,PUBLIC").parseConfig());

		// ASM: the class passes the per-class check on a method record, then each method is matched
		DynamcProfileWarpConf asm = new DynamcProfileWarpConf(include);
		// With no method name or descriptor set, only the class name is there to match.
		assertTrue(price.classNameMatch(method(null, null)));
		assertSame(price, asm.match(method("price", "(Ljava/lang/String;I)I")));
		// a method record is tried before a class record, and the interface record takes the rest
		assertEquals(3, asm.match(method("discount", "(I)I")).type);

		DynamicProfileConfig exclude = new DynamicProfileConfig(true);
		// Exclude records have four fields; the PATTERN record is expected to match
		// ExecutorService and PriceService but not String.
		exclude.addDynamicProfileConfig("PATTERN,N,Service,*");
		exclude.addDynamicProfileConfig("PACKAGE,N,org.,*");
		DynamicProfileConfigItem pattern = (DynamicProfileConfigItem) exclude.getDynamicProfileConfigItemList().get(0);
		assertTrue(pattern.matchClass(ExecutorService.class));
		assertFalse(pattern.matchClass(String.class));
		assertSame(pattern, new DynamcProfileWarpConf(exclude).match(method("price", "(Ljava/lang/String;I)I")));
		// The PACKAGE record with "org." matches org.junit.Test.
		assertTrue(((DynamicProfileConfigItem) exclude.getDynamicProfileConfigItemList().get(1)).matchClass(Test.class));
	}

	@Test
	public void bothEnginesPrintTheSameShortParameterList() throws Exception {
		assertEquals("(String,int[],long,Map$Entry)", DescriptorUtilV2.toString("(Ljava/lang/String;[IJLjava/util/Map$Entry;)V"));
		assertEquals("()", DescriptorUtilV2.toString("()V"));

		// Loads the compiled PriceService from the test class path and requires BCEL's list to
		// equal DescriptorUtilV2's for each method, with the method name as the failure message.
		JavaClass host = new ClassParser(getClass().getResourceAsStream("/host/PriceService.class"), null).parse();
		for (Method m : host.getMethods()) {
			assertEquals(m.getName(), DescriptorUtilV2.toString(m.getSignature()), InstUtil.makeParamSignatureString(m));
		}

		JavaDaemonMethodConfig daemon = new JavaDaemonMethodConfig();
		// The three fields after the signature give isInterface true (T), capture position 2 and
		// attach URI false (F); with one of them missing, parsing fails.
		assertTrue(daemon.parseConfig("host.NightlyJob.runBatch(int,String):T:2:F"));
		assertEquals("host.NightlyJob", daemon.getClassName());
		assertEquals("runBatch", daemon.getMethodName());
		assertEquals("(int,String)", daemon.getSignature());
		assertEquals(2, daemon.getCapturePosition());
		assertTrue(daemon.isInterface() && !daemon.isAttachURI());
		assertFalse(new JavaDaemonMethodConfig().parseConfig("host.NightlyJob.runBatch(int):T:2"));
	}

	@Test
	public void classesLoadedOnSeveralThreadsAtOnceAreEachRecorded() throws Exception {
		// Four threads record 5000 distinct names each, race.T<t>.C<i>, so 20000 must be there at
		// the end if no update is lost.
		Thread[] loaders = new Thread[4];
		for (int t = 0; t < loaders.length; t++) {
			String prefix = "race.T" + t + ".C";
			loaders[t] = new Thread(() -> {
				for (int i = 0; i < 5000; i++) {
					LoadingClassSet.getInstance().update(prefix + i, "AppClassLoader", false, new byte[1]);
				}
			});
			loaders[t].start();
		}
		for (Thread loader : loaders) {
			loader.join();
		}
		int recorded = 0;
		// Only names with the race.T prefix are counted, so classes already recorded elsewhere in
		// the JVM don't change the total.
		for (LoadClass loaded : (List<LoadClass>) LoadingClassSet.getInstance().toList()) {
			recorded += loaded.getClassName().startsWith("race.T") ? 1 : 0;
		}
		assertEquals(20000, recorded);
	}
}
