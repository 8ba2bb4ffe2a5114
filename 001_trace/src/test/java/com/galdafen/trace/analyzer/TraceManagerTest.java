/*
 * Tests TraceManager's static disk-space check and the ehcache lifecycle behind each Trace. A
 * small requirement passes, while Long.MAX_VALUE bytes throws with the size reported in kilobytes.
 * Releasing a trace removes its cache from the CacheManager singleton, and createTrace still
 * registers a fresh cache after shutdown.
 */
package com.galdafen.trace.analyzer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galdafen.trace.structure.Trace;

import net.sf.ehcache.CacheManager;

import org.junit.Test;

public class TraceManagerTest {

    @Test
    public void checksTheSpaceOfTheTemporaryFolder() throws Exception {
        TraceManager.checkDiskSpace(1024);
        try {
            // No disk can offer Long.MAX_VALUE bytes, so this call must throw; the message shows
            // the requirement divided by 1024.
            TraceManager.checkDiskSpace(Long.MAX_VALUE);
            fail();
        } catch (TraceAnalyzerException e) {
            assertTrue(e.getMessage().contains("Required disk space ~ " + Long.MAX_VALUE / 1024 + " Kbytes."));
        }
    }

    @Test
    public void releasesTracesAndShutsTheCacheDown() throws Exception {
        Trace trace = TraceManager.createTrace(null, 1);
        String name = trace.getCache().getName();
        assertTrue(CacheManager.getInstance().cacheExists(name));
        TraceManager.releaseTrace(trace);
        assertFalse(CacheManager.getInstance().cacheExists(name));
        TraceManager.shutdown();
        Trace next = TraceManager.createTrace(null, 1);
        assertTrue(CacheManager.getInstance().cacheExists(next.getCache().getName()));
        TraceManager.releaseTrace(next);
    }
}
