package com.galdafen.trace.analyzer;

import com.galdafen.trace.structure.Trace;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.ObjectExistsException;
import net.sf.ehcache.Status;

/**
 * <p>
 * Class provides methods for creating and releasing trace instances.
 * </p>
 */
public final class TraceManager {
	/**
	 * Constant defines maximal count of objects stored in memory cache.
	 */
	private static final int CACHE_MAX_SIZE = 100;

	/**
	 * Constant defines file prefix for the cache stored on the disk.
	 */
	private static final String CACHE_FILE_PREFIX = "stargen.cache."; //$NON-NLS-1$

	/**
	 * <p>
	 * Creates trace instance on the basis of the specified trace file.
	 * </p>
	 * 
	 * @param traceFile
	 *            Trace file to use as a basis for trace.
	 * @param maxStructuralFailuresCount
	 *            Maximal count of structural failures which analyzer can accept.
	 * @return Trace instance.
	 */
	static Trace createTrace(File traceFile, int maxStructuralFailuresCount) 
	throws IOException, IllegalStateException, ObjectExistsException, CacheException, TraceAnalyzerException {
		String cacheName = createNewCacheName();
		// Up to CACHE_MAX_SIZE entries stay in memory. Further entries overflow to disk, entries
		// never expire, and the disk store is not persistent.
		Cache cache = new Cache(cacheName, CACHE_MAX_SIZE, true, true, 0, 0, false, 0);
		// A duplicate cache name would make addCache throw ObjectExistsException; the
		// temp-file-derived name keeps each name distinct.
		CacheManager.getInstance().addCache(cache);
		Trace trace = new Trace();
		if (traceFile != null)
			trace.setFile(traceFile);
		trace.setCache(cache);
		trace.setMaxStrucuturalFailuresCount(maxStructuralFailuresCount);
		return trace;
	}

	/**
	 * <p>
	 * Generates cache name.
	 * </p>
	 * 
	 * @return Name generated with
	 *         {@link java.io.File#createTempFile(String, String)}.
	 * @throws IOException
	 *             If cache file creation is failed.
	 */
	private static String createNewCacheName() throws IOException {
		File tempFile = File.createTempFile(CACHE_FILE_PREFIX, ".data"); //$NON-NLS-1$
		String fileName = tempFile.getName();
		// Strips the extension, e.g. "stargen.cache.123.data" becomes "stargen.cache.123".
		return fileName.substring(0, fileName.lastIndexOf('.'));
	}

	/**
	 * <p>
	 * Closes trace instance and removes its cache.
	 * <p>
	 * 
	 * @param trace
	 *            Trace instance to close.
	 * @throws IllegalStateException
	 *             If cache has already been closed.
	 * @throws CacheException
	 *             If cache manager is failed.
	 */
	public static void releaseTrace(Trace trace) throws IllegalStateException, CacheException {
		// A null trace is ignored. A non-null trace must carry a cache.
		if (trace != null) {
			CacheManager.getInstance().removeCache(trace.getCache().getName());
		}
	}
	
	/**
	 * Performes simple check using File.getUsableSpace method if possible (if JDK version >= 1.6)
	 * and performes slower check by writing one byte in a temporary file at the <code>requiredSpace</code>
	 * offset if JDK version < 1.6.
	 * 
	 * @param requiredSpace - required disk free space for performing analysis; in bytes.
	 * @throws TraceAnalyzerException - is thrown if not enough free space on disk or IOException occurs.
	 */
	public static void checkDiskSpace(long requiredSpace) throws TraceAnalyzerException {
		File checkFile = null; 
		RandomAccessFile raf = null;
		boolean verdict = true;
		try {
			boolean needHeavyCheck = false;
			checkFile = File.createTempFile("traceanalizer", "checkspace"); //$NON-NLS-1$
			
			//Lets first try to check it quickly with java 1.6 File methods
			try {
				//organized using reflection for java 1.5 runability
				Long usableSpace = (Long) checkFile.getClass().getMethod("getUsableSpace", null).invoke(checkFile, null);
				if (usableSpace < requiredSpace) {
					verdict = false;
				}
			} catch (InvocationTargetException e) {
				// An exception thrown by getUsableSpace itself is reported as a failure rather
				// than treated as a missing method.
				throw throwCheckSpaceException(requiredSpace, e.getCause());
			} catch (Exception e) {
				//Well, not java 1.6 and more, lets check space by slow writing
				needHeavyCheck = true;
			}
			
			if (verdict) {
				raf = new RandomAccessFile(checkFile, "rw");
				if (needHeavyCheck) {
					// Writing one byte at offset requiredSpace grows the file to requiredSpace + 1
					// bytes; an IOException here is reported as lack of space.
					raf.seek(requiredSpace);
					raf.write(' ');
				}
			}
		} catch (IOException e) {
			throw throwCheckSpaceException(requiredSpace, e);
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					throw throwCheckSpaceException(requiredSpace, e);
				}
			}
			if (checkFile != null) { //Clean up
				checkFile.delete();
			}
		}
		if (!verdict) {
			throw throwCheckSpaceException(requiredSpace, null);
		}
	}

	/**
	 * Always throws. The declared return type only lets callers write "throw
	 * throwCheckSpaceException(...)", so the compiler sees the path end.
	 */
	private static TraceAnalyzerException throwCheckSpaceException(long requiredSpace, Throwable cause)
			throws TraceAnalyzerException {
		// Reported in whole kilobytes, rounded down. For example, 1536000 bytes shows as 1500.
		throw new TraceAnalyzerException(
				"Could not analyze trace. Either temporary directory access is denied or not enough space on " +
				"the disk. Required disk space ~ " + (requiredSpace/1024) + " Kbytes.", cause);
	}
	
	/**
	 * Shutdowns cache manager.
	 * @throws CacheException if cache manager cannot shutdown.
	 */
	public static void shutdown() throws CacheException {
		if (!Status.STATUS_SHUTDOWN.equals(CacheManager.getInstance().getStatus())) {
			CacheManager.getInstance().shutdown();
		}
	}
}
