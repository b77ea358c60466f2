/*
 * Presents a Java runtime read from a memory dump as a proxy. The constructor reads heap bounds,
 * allocation and mark bitmap addresses and two mangling values from the STGlobal structure. It
 * also records every Java thread's allocation cache in a chunk map, then builds three heap proxies
 * and a trace reader. Liveness queries combine that chunk map with the bitmaps. Monitors, object
 * locks and JIT-compiled methods are read lazily and cached, and most read failures become
 * CorruptData entries inside the results rather than exceptions. setProcessAndJVM must be called
 * before any thread or VM query.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;
import com.ibm.dtfj.sov.image.ImageThreadProxy;
import com.ibm.dtfj.sov.imp.ImageThreadEffigy;
import com.ibm.dtfj.sov.imp.JavaRuntimeEffigy;
import com.ibm.dtfj.sov.java.JavaHeapProxy;
import com.ibm.dtfj.sov.java.JavaRuntimeProxy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;
import com.ibm.jvm.ras.dump.format.LittleEnd;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Every memory read goes through context, whose word length and byte order are fixed at
 * construction and are used for all later address arithmetic.
 */
public class JavaRuntimeProxyImpl implements JavaRuntimeProxy {

  /**
   * Describes the JVM structure itself. equals and hashCode depend only on this object, so two
   * proxies over the same structure compare equal.
   */
  private DataObject myDataObject;
  /**
   * Stays null until setProcessAndJVM is called; getThreads, getJavaThread and getMonitors all
   * dereference it.
   */
  private ImageProcessProxy process = null;
  /**
   * Holds -1 until setProcessAndJVM supplies the JVM address that getJavaVM and both
   * primitive-table lookups use.
   */
  private long jvm = -1;
  /**
   * Filled in the constructor in a fixed order, so index 0 is the system heap, 1 the transient
   * heap and 2 the middleware heap. getHeaps and getObjectLocks walk the heaps in that order.
   */
  private JavaHeapProxy[] heaps = new JavaHeapProxy[3]; /* System, Transient,
                                                           Middleware */
  private Map tlhMap;
  protected  com.ibm.dtfj.sov.image.AddressSpaceProxy context;
  /**
   * Decides which bit of a bitmap word stands for the first chunk in isBitSetForChunk.
   */
  private boolean littleEndian;
  /**
   * Bounds of the middleware heap, taken from curHeapMin and curHeapMax. The base is also the
   * origin for every bitmap offset.
   */
  private long mh_heapbase;
  private long mh_heaplimit;
  private long th_heapbase;
  private long th_heaplimit;
  /**
   * Addresses of the allocation and mark bitmaps. The max values are read but are not consulted by
   * the shown code.
   */
  private long allocBitsAddress;
  private long allocBitsMax;
  private long markBitsAddress;
  private long markBitsMax;

  /**
   * Reader over myDataObject, kept so that TraceSpec and the monitor walks can follow facade paths
   * without building a new reader each time.
   */
  private StructuredDataLocator jvmReader;

  /**
   * Pointer size in bytes. It must be set before loadTLHs runs, because extendTlh scales its
   * reserved-chunk header by it.
   */
  private int WORD_LENGTH;
  /**
   * Values read from STGlobal and combined with a hash by MANGLE.
   */
  private int random1;
  private int random2;
  private TraceSpec traceSpec;

  /**
   * Lazily built caches. registeredMonitors holds RegisteredMonitor or CorruptData entries, and
   * objectLocks maps a locked object's address to an ObjectLock or CorruptData.
   */
  private Vector registeredMonitors = null;
  private HashMap objectLocks = null;
  /**
   * Both maps are filled by buildWaitingThreadsList and map a lock id or sys_thr address to the
   * execenv address of the owning Java thread.
   */
  private HashMap execenvsByLockId = new HashMap();
  private HashMap execenvsBySysThread = new HashMap();
  /** system monitors by address, so that waiters added to one are seen by every holder */
  HashMap systemMonitors = new HashMap();
  /**
   * Built once by getJITCompiledMethods. Its String keys sort lexically, so "100" comes before
   * "99".
   */
  private TreeMap compiledMethodsMap = null;
  private String myVersion = null;


HashMap execenv_to_threads = new HashMap();

  
  /**
   * Order matters here. The context is told about this proxy first, word length is fixed before
   * loadTLHs uses it, and jvmReader is set before TraceSpec reads through it. If TraceSpec ran
   * earlier, its reads would hit a null reader, and it would silently report trace as disabled.
   */
  public JavaRuntimeProxyImpl(DataObject myDataObject,
                              AddressSpaceProxy context) throws CorruptDataException {
    this.myDataObject = myDataObject;
    this.context = context;
    this.context.setJavaRuntimeProxy(this);
    this.littleEndian = context.getWordType() instanceof LittleEnd;
    WORD_LENGTH = context.getWordLength().size;
    loadTLHs();
    // gather address of heap base and limit
    jvmReader = this.myDataObject.getReader();
    try {
      // The facade's st data pointer locates STGlobal, which is read as a separate structure at
      // that address.
      long pSTGlobalOffset = jvmReader.getLong("facade.st.(Long)dataP");
      DataObject stGlobalDataObj = new DataObject(null, "STGlobal", context);
      stGlobalDataObj.setAddress(pSTGlobalOffset);
      StructuredDataLocator stGlobalReader = stGlobalDataObj.getReader();
      th_heapbase = stGlobalReader.getLong("(Long)TH_heapbase");
      th_heaplimit = stGlobalReader.getLong("(Long)TH_heaplimit");
      mh_heapbase = stGlobalReader.getLong("(Long)curHeapMin");
      mh_heaplimit = stGlobalReader.getLong("(Long)curHeapMax");
      allocBitsAddress = stGlobalReader.getLong("(Long)allocbits");
      allocBitsMax = stGlobalReader.getLong("(Long)allocmax");
      markBitsAddress = stGlobalReader.getLong("(Long)markbits");
      markBitsMax = stGlobalReader.getLong("(Long)markmax");
      random1 = stGlobalReader.getInteger("random1");
      random2 = stGlobalReader.getInteger("random2");
    } catch (MemoryAccessException e) {
      throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
    }

    // The system heap gets -1 bounds because STGlobal supplies no range for it here.
    heaps[0] = new JavaHeapProxyImpl("System Heap", -1, -1, context,
        this);
    heaps[1] = new JavaHeapProxyImpl("Transient Heap", th_heapbase,
        th_heaplimit, context, this);
    heaps[2] = new JavaHeapProxyImpl("Middleware Heap", mh_heapbase,
        mh_heaplimit, context, this);
    traceSpec = new TraceSpec();
  }

  /**
   * Returns the three heaps in array order. remove is refused because the heap set is fixed.
   */
  public Iterator getHeaps() {
    return new Iterator() {

      int heapNumber = 0;

      public boolean hasNext() {
        return heapNumber < heaps.length;
      }

      public Object next() {
        return heaps[heapNumber++];
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  /**
   * Each bit covers 8 bytes and each 32-bit word covers 256 bytes, measured from mh_heapbase. For
   * example, an offset of 0x1234 (4660) gives word 18, read at byte 72 of the bitmap, and bit 6.
   * That bit is tested with mask 0x40 on little-endian dumps and 0x02000000 on big-endian dumps.
   */
  private boolean isBitSetForChunk(long chunkAddress, long bitsAddress)
      throws CorruptDataException {
    // The int cast assumes the offset from the middleware base fits in 32 bits.
    int offset = (int) (chunkAddress - mh_heapbase);
    int offset32 = offset >> 8; /* i.e., _offset / (32 * 8) */
    int bitNumber = (offset >> 3) & 31; /* i.e., _offset / 8 % 32 */
    int bitData = 0;
    try {
      bitData = (int) context.readInt(bitsAddress + (offset32 << 2));
    } catch (MemoryAccessException e) {
      throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
    }
    return (bitData & (littleEndian ? (1 << bitNumber)
        : (0x80000000 >>> bitNumber))) != 0;
  }

  /**
   * A chunk recorded from a thread allocation cache answers directly. Other addresses inside
   * either collected heap are checked against the allocation bitmap. Anything else is reported as
   * allocated, so an unknown address is never treated as free.
   */
  public boolean isLiveChunk(long address) throws CorruptDataException {
    TlhChunk chunkDescriptor = (TlhChunk) tlhMap.get(new Long(address));
    // If we get a null, this means it was not in the tlh(this is a structure).
    // Look for it in the alloc bits
    if (chunkDescriptor == null) {
      // Look in the alloc_bits, the chunk may not be part of the heap
      // (therefore it is allocated)
      if ((address >= mh_heapbase) && (address < mh_heaplimit)
          || (address >= th_heapbase) && (address < th_heaplimit)) {
        return isBitSetForChunk(address, allocBitsAddress);
      }
      // Otherwise better to report it as allocated
      else
        return true;
    }
    return chunkDescriptor.allocated;
  }

  /**
   * Returns the recorded length only for chunks found in an allocation cache, and -1 for every
   * other address.
   */
  public long tlhChunkLength(long address) {
    TlhChunk chunkDescriptor = (TlhChunk) tlhMap.get(new Long(address));
    // If we get a null, this means it was not in the tlh
    if (chunkDescriptor == null) {
      return -1;
    }
    return chunkDescriptor.length;
  }

  /**
   * Only the middleware heap range is checked against the mark bitmap. Any other address counts as
   * marked.
   */
  public boolean isMarkedChunk(long address) throws CorruptDataException {
    if (address >= mh_heapbase && address < mh_heaplimit)
      return isBitSetForChunk(address, markBitsAddress);
    else
      return true;
  }

  public StructuredDataLocator getReader() {
    return jvmReader;
  }

  /**
   * Walks the current process's threads and reuses one execenv DataObject, moving it to each Java
   * thread's EE address. A thread whose cache cannot be read is skipped, so the map may cover
   * fewer threads than exist. If the execenv type cannot be described at all, no chunks are
   * recorded.
   */
  private void loadTLHs() {
    Iterator threads = context.getCurrentProcessProxy().getThreads();
    DataObject execenvDataObject = null;
    try {
      execenvDataObject = new DataObject(null, "execenv", context);
    } catch (CorruptDataException e) {
      // ignore
    }
    ImageThreadProxy thread;
    tlhMap = new HashMap();
    while (threads.hasNext()) {
      thread = (ImageThreadProxy) threads.next();
      if (thread.getIsJava() && execenvDataObject != null) {
        execenvDataObject.setAddress(thread.getEEAddress());

        try {
          extendTlh(execenvDataObject.getReader());
        } catch (CorruptDataException e) {
          // ignore
        }
      }
    }
  }

  /**
   * Registers one thread's allocation cache. The unused part before the cache block's current size
   * is stored as a single unallocated chunk. Each object after it, up to cache_block plus
   * cache_orig_size, is stored as an allocated chunk.
   */
  private void extendTlh(StructuredDataLocator execenvReader)
      throws CorruptDataException {
    // Add the thread's allocation cache to the tlh chunk set
    long nextFree = -1;
    int size = -1;
    int origSize = -1;
    try {
      nextFree = execenvReader.getLong("alloc_cache.c.tc.(Long)cache_block");
      size = execenvReader.getInteger("alloc_cache.c.tc.cache_size");
      origSize = execenvReader.getInteger("alloc_cache.c.tc.cache_orig_size");
    } catch (MemoryAccessException e) {
      throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
    }
    // A zero cache block means the thread has no cache, and nothing is recorded.
    if (nextFree == 0)
      return;

    long freeLimit; /* The address at which free space in this block runs out */
    long olinkLen; /* length of current chunk from first word of chunk */
    long previousLength = 0; /* length of previous chunk */

    freeLimit = nextFree + origSize;

    /* Record initial free space as reserved as no atomic allocation starts */
    /*
     * there until the first word is written. We know there will always be at
     * least 1 word in the chunk so skip the link to point to the payload
     */
    tlhMap.put(new Long(nextFree - WORD_LENGTH * 3), new TlhChunk(size
        + WORD_LENGTH * 3, false));

    /* Step the chunks from free to free limit */
    for (long heapObjectAddress = nextFree + size; heapObjectAddress < freeLimit; heapObjectAddress += olinkLen) {
      olinkLen = HeapChunk.olinkLen(heapObjectAddress, context);
      // A zero or negative length would make the loop spin or run backwards, so the whole cache is
      // rejected instead. Chunks already added stay in the map.
      if (olinkLen <= 0)
        throw new CorruptDataException(new CorruptDataImpl(
            "Invalid length " + olinkLen + " for TLH entry @ 0x"
                + Long.toHexString(heapObjectAddress)));
      tlhMap.put(new Long(heapObjectAddress), new TlhChunk(olinkLen, true));
    }

  }

  /**
   * Steps a handle back by one pointer width, for example 0x2008 becomes 0x2004 with 4-byte words.
   */
  protected long hand2link(long lpahandle) {
    return lpahandle - WORD_LENGTH;
  }

  // Macro to change an 8 byte handle to be 4 byte hash code.
  // Takes the offset divided by eight.
  protected int Handle2Hash(long lpahandle) {
    // The unsigned shift keeps the result non-negative for addresses below 2^34. For example, a
    // handle of 0x1000 gives 0x200.
    return (int) (lpahandle >>> 3);
  }

  // Rotates an int right by the given number of bits.
  protected int ROTATE(int X, int N) {
    // For example, ROTATE(1, 17) gives 0x8000, because the low bit moves up to bit 15. N should be
    // between 1 and 31.
    return (X >>> N) | (X << (32 - N));
  }

  // Mangles an int32 with the random values read from the JVM globals.
  protected int MANGLE(int X) {
    // The final unsigned shift clears the top bit, so the mangled value is never negative.
    int Y = ROTATE(X ^ random1, 17) ^ random2;
    return Y >>> 1;
  }

  /**
   * Builds the map on the first call only, keyed by the decimal method block address. Each value
   * is a JavaMethodProxyImpl, or CorruptData when that method cannot be read. If the iterator
   * cannot start, the map holds a single "DataCorruption" entry and stays cached that way.
   */
  public TreeMap getJITCompiledMethods() {
    // Nothing in the jvm is going to change in any of these structures.
    if (compiledMethodsMap == null) {
      compiledMethodsMap = new TreeMap();
      Iterator compiledMethoder = null;

      try {
        compiledMethoder = new CompiledMethodsIterator();
      } catch (CorruptDataException e) {
        compiledMethodsMap.put("DataCorruption", e.getCorruptData());
        return compiledMethodsMap;
      }

      while (compiledMethoder.hasNext()) {
        CompiledMethod compiledMethod = (CompiledMethod) compiledMethoder.next();
        long mb = compiledMethod.getMb();
        long start = compiledMethod.getStartAddress();
        long end = compiledMethod.getEndAddress();
        try {
          // A duplicate mb replaces the earlier entry, so each method block appears once.
          compiledMethodsMap.put(String.valueOf(mb), new JavaMethodProxyImpl(mb,
              context, start, end
              ));
        } catch (MemoryAccessException e) {
          compiledMethodsMap.put(String.valueOf(mb), new CorruptDataImpl(e
              .getPointer(), e.getMessage()));
        } catch (CorruptDataException e) {
          compiledMethodsMap.put(String.valueOf(mb), e.getCorruptData());
        }
      }
    }
    return compiledMethodsMap;
  }

  /**
   * Values come back in the map's String-key order, not in tree or address order.
   */
  public Iterator getCompiledMethods() {
    if (compiledMethodsMap == null)
      return getJITCompiledMethods().values().iterator();
    else
      return compiledMethodsMap.values().iterator();
  }

  public boolean isTraceEnabled() {
    return traceSpec.isTraceEnabled();
  }

  public byte[] getTraceHeader() throws MemoryAccessException {
    return traceSpec.getTraceHeader();
  }

  /**
   * Both lookups return null until getMonitors has run buildWaitingThreadsList.
   */
  public Long getExecenvForLockId(Long lockId) {
    return (Long) execenvsByLockId.get(lockId);
  }

  public Long getExecenvForThread(Long sysThread) {
    return (Long) execenvsBySysThread.get(sysThread);
  }

  /**
   * Each call first records the threads waiting on system monitors, so the monitors returned
   * already carry their waiters. The iterator yields registered monitors first, then object locks.
   * If the thread scan fails, the result holds only that one CorruptData.
   */
  public Iterator getMonitors() {

    try {
      buildWaitingThreadsList();
    } catch (CorruptDataException e) {
      Vector corruptDataVector = new Vector();
      corruptDataVector.add(e.getCorruptData());
      return corruptDataVector.iterator();
    }

    return new Iterator() {

      final int REGISTERED_MONITORS = 0;

      final int OBJECT_LOCKS = 1;

      final int FINISHED = 2;

      int state = REGISTERED_MONITORS;

      Iterator currentIterator = getRegisteredMonitors();

      // The loop advances the state past an empty source, so an empty registered list moves
      // straight on to the object locks.
      public boolean hasNext() {
        while (state != FINISHED) {
          if (currentIterator.hasNext())
            return true;
          else
            switch (state) {
            case REGISTERED_MONITORS:
              currentIterator = getObjectLocks();
              state = OBJECT_LOCKS;
              break;

            case OBJECT_LOCKS:
              currentIterator = null;
              state = FINISHED;
              break;
            }
        }
        return false;
      }

      public Object next() {
        // After both sources are exhausted, currentIterator is null and next throws
        // NoSuchElementException.
        if (currentIterator != null)
          return currentIterator.next();
        else
          throw new NoSuchElementException();
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };

  }

  /**
   * Walks the reg_mon linked list from the lock global's reg pointer until a zero next link,
   * caching each name with its SystemMonitor. On the first unreadable node, a CorruptData is
   * appended and the walk stops, and the cache keeps the partial list.
   */
  public Iterator getRegisteredMonitors() {
    if (registeredMonitors == null) {
      registeredMonitors = new Vector();
      DataObject registeredMonitor = null;
      long lnextField = 0;

      try {
        registeredMonitor = new DataObject(null, "reg_mon", context);
        // The facade path yields the address of the reg field. getPointerAt then follows it to the
        // first list node.
        long fieldaddress = jvmReader
            .getLong("facade.lk.(_lkgldata*)dataP.(Long)reg");
        lnextField = jvmReader.getPointerAt(fieldaddress);
      } catch (CorruptDataException e) {
        registeredMonitors.add(e.getCorruptData());
        return registeredMonitors.iterator();

      } catch (MemoryAccessException e) {
        registeredMonitors.add(new CorruptDataImpl(e.getPointer(), e
            .getMessage()));
        return registeredMonitors.iterator();

      }
      while (lnextField != 0) {
        registeredMonitor.setAddress(lnextField);
        try {
          String name = registeredMonitor.getReader().getString("name");
          long mid_address = registeredMonitor.getReader().getLong("(Long)mid");
          registeredMonitors.add(new RegisteredMonitor(name,
              SystemMonitor.getInstance(mid_address, this, context)));
          lnextField = registeredMonitor.getReader().getLong("(Long)next");
        } catch (CorruptDataException e) {
          registeredMonitors.add(e.getCorruptData());
          break;

        } catch (MemoryAccessException e) {
          registeredMonitors.add(new CorruptDataImpl(e.getPointer(), e
              .getMessage()));
          break;
        }
      }
    }
    // Wraps the cached vector so callers cannot remove entries.
    return new Iterator() {

      private Iterator registeredMonitorsIterator = registeredMonitors
          .iterator();

      public boolean hasNext() {
        return registeredMonitorsIterator.hasNext();
      }

      public Object next() {
        return registeredMonitorsIterator.next();
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }

    };

  }

  /**
   * The first call scans the inflated monitor table. Its count slots are read from index 1, which
   * is why the table pointer starts one word in. The scan fills objectLocks with the system
   * monitor of each object that has a non-zero owner. The returned iterator then walks every
   * heap's locked objects and pairs each one with its scanned entry.
   */
  public Iterator getObjectLocks() {
    if (objectLocks == null) {
      objectLocks = new HashMap();
      DataObject objectLock = null;
      int count = 0;
      long objectTable = 0;

      Vector poison = new Vector();

      try {
        objectLock = new DataObject(null, "infl_mon", context);
        count = jvmReader.getLong("facade.lk.(_lkgldata*)dataP.micb.count")
            .intValue();
        objectTable = jvmReader
            .getLong("facade.lk.(_lkgldata*)dataP.micb.(long)table")
            + context.getWordLength().size;
      } catch (CorruptDataException e) {
        poison.add(e.getCorruptData());
        return poison.iterator();
      } catch (MemoryAccessException e) {
        poison.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
        return poison.iterator();
      }

      // With 8-byte words and a count of 4, slots are read at table+8, +16 and +24.
      for (int index = 1; index < count; index++, objectTable += context
          .getWordLength().size) {
        Long objectOwner = null;

        try {
          objectLock.setAddress(context.readPointer(objectTable));
          long sysmon_Address = objectLock.getReader().getLong("(long)_sysmon");
          objectOwner = objectLock.getReader().getLong("(long)object");

          if (objectOwner.longValue() != 0) {
            ObjectLock scanningObjectLock = (ObjectLock) objectLocks
                .get(objectOwner);
            // A repeated owner address reuses the same ObjectLock, and its system monitor is
            // replaced by the later slot's.
            if (scanningObjectLock == null) {
              scanningObjectLock = new ObjectLock(JavaRuntimeProxyImpl.this);
            }
            scanningObjectLock.setSystemMonitor(SystemMonitor.getInstance(
                sysmon_Address, this, context));
            scanningObjectLock.setLockedObject(objectOwner, context);
            objectLocks.put(objectOwner, scanningObjectLock);

            // the next pointer is read but its value is not used
            objectLock.getReader().getLong("(long)next");
          }
        } catch (MemoryAccessException e) {
          objectLocks.put(e.getPointer(), new CorruptDataImpl(e.getPointer(), e
              .getMessage()));
          break;

        } catch (CorruptDataException e) {
          objectLocks.put(objectOwner, e.getCorruptData());
          break;

        }
      }
    }
    return new Iterator() {

      // Objects...
      boolean finished = false;;
      // The first heap is fetched when the iterator is created, so the heap array must never be
      // empty.
      Iterator itheap = getHeaps();
      JavaHeapProxyImpl thisHeap = (JavaHeapProxyImpl) itheap.next();
      Iterator objIt = thisHeap.getLockedObjects();

      public boolean hasNext() {
        // Moves on to the next heap's locked objects whenever the current heap runs out, and
        // finishes only after the last heap.
        while (!finished) {
          if (objIt.hasNext())
            return true;
          else {
            if (itheap.hasNext()) {
              thisHeap = (JavaHeapProxyImpl) itheap.next();
              objIt = thisHeap.getLockedObjects();
            } else {
              finished = true;
            }
          }
        }

        return false;
      }

      // Returns null rather than throwing once every heap is exhausted.
      public Object next() {
        if (hasNext() == false)
          return null;
        Object o = objIt.next();
        if (o instanceof CorruptData) {
          return o;
        } else {
          JavaObjectProxyImpl scanningObjectLock = (JavaObjectProxyImpl) o;
          Long key = new Long(scanningObjectLock.getAddress());
          ObjectLock objectLockPro = (ObjectLock) objectLocks.get(key);
          // An object found locked in a heap but not in the inflated table gets a fresh ObjectLock
          // with no system monitor set.
          if (objectLockPro == null) {
            objectLockPro = new ObjectLock(JavaRuntimeProxyImpl.this);

          }
          objectLockPro.setLockedObject(key, context);
          return objectLockPro;
        }
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  /**
   * For every Java thread, records its lock id (the top 16 bits of thread_ident) and its sys_thr
   * address against the execenv address. If the thread is blocked entering or waiting on a
   * monitor, it is added as an enter waiter on that monitor's shared SystemMonitor instance. The
   * first unreadable thread aborts the whole scan.
   */
  private void buildWaitingThreadsList() throws CorruptDataException {
    Iterator threads = context.getCurrentProcess().getThreads();
    ImageThreadProxy thread;

    DataObject execenvObject = null;

    execenvObject = new DataObject(null, "execenv", context);
    while (threads.hasNext()) {
      thread = ((ImageThreadEffigy) threads.next()).getProxy();

      if (thread.getIsJava() == false)
        continue;
      Long execenv = new Long(thread.getEEAddress());
      execenvObject.setAddress(thread.getEEAddress());
      try {
        int lockId = (int) execenvObject.getReader().getLong(
            "lk_thread_local.lk.flc.thread_ident").longValue();
        // The arithmetic shift keeps the upper half, so an ident of 0x00050000 is stored under
        // lock id 5.
        execenvsByLockId.put(new Long(lockId >> 16), execenv);

        long systhreadAddress = execenvObject.getMemberAddress("sys_thr");
        execenvsBySysThread.put(new Long(systhreadAddress), execenv);

        // The alternatives are tried in order until a field resolves, which covers layouts that
        // name the blocking monitor differently.
        long lockAddress = execenvObject
            .getReader()
            .getLong(
                "(sys_thread)sys_thr.(Long)mon_enter|(sys_thread)sys_thr.(Long)enter_monitor|(sys_thread)sys_thr.(Long)wait_monitor");
        if (lockAddress != 0) {
          SystemMonitor systemMonitor = SystemMonitor.getInstance(lockAddress,
              this, context);
          systemMonitor.addEnterWaiter(getJavaThread(execenv));
        }

      } catch (MemoryAccessException e) {
        throw new CorruptDataException(new CorruptDataImpl(
            e.getPointer(),
            e.getMessage()
                + " exception detected when building list of waiting threads"));
      }
    }
  }

  /**
   * Only two buffer names are recognised. Any other name returns null.
   */
  public Object getTraceBuffer(String namebuffer, boolean isDefault)
      throws CorruptDataException {
    // only a text based verbose gc is returned
    if ("VerboseGcBuffer".equals(namebuffer)) {
      try {
        return myDataObject.getReader().getString(
            "facade.st.(STGlobal*)dataP.verbosegc_buffer");
      } catch (MemoryAccessException e) {
        throw new CorruptDataException(null);
      }
    } else if ("UTETracebuffers".equals(namebuffer))
      return traceSpec.getTraceBuffers();
    else
      return null;
  }

  /**
   * Requires setProcessAndJVM to have been called, because process starts as null.
   */
  public Iterator getThreads() {
    return process.getJavaThreads();
  }

  /**
   * Before setProcessAndJVM, this points at address -1.
   */
  public ImagePointerProxy getJavaVM() throws CorruptDataException {
    return new ImagePointerProxy(jvm, context);
  }

  public String getVersion() throws CorruptDataException {
    if (myVersion == null) {
      try {
        myVersion = myDataObject.getReader().getString("fullVersion");
      } catch (MemoryAccessException e) {
        throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e
            .getMessage()));
      }
    }
    return myVersion;

  }

  /**
   * Must be called before threads, monitors or primitive classes are queried, since those paths
   * read process or jvm.
   */
  public void setProcessAndJVM(ImageProcessProxy process, long jvm) {
    this.process = process;
    this.jvm = jvm;
  }

  /**
   * The execenv address is the key, matching the values stored in execenvsByLockId and
   * execenvsBySysThread.
   */
  public JavaThreadProxy getJavaThread(Long address) {
    return process.getJavaThread(address);
  }

  public int hashCode() {
    return myDataObject.hashCode();
  }

  /**
   * Accepts either an effigy wrapping a runtime proxy or the proxy itself, and compares their
   * underlying JVM data objects. This matches hashCode.
   */
  public boolean equals(Object o) {
    if (o instanceof JavaRuntimeEffigy) {
      JavaRuntimeEffigy jre = (JavaRuntimeEffigy) o;
      JavaRuntimeProxyImpl jrp = (JavaRuntimeProxyImpl)jre.getProxy();
      return jrp.myDataObject.equals(myDataObject);
    }
    if (o instanceof JavaRuntimeProxyImpl) {
      return ((JavaRuntimeProxyImpl)o).myDataObject.equals(myDataObject);
    }
    return false;
  }

  /**
   * Indexes the Jvm primitive_array_classes table by whole pointers. Offset 5 with 8-byte words
   * reads the pointer at the table plus 40.
   */
  public long getPrimitiveArray(long offset) throws CorruptDataException, MemoryAccessException {
    long vmPtr = getJavaVM().getAddress();
    DataObject jvmObj = new DataObject(null, "Jvm", context);
    jvmObj.setAddress(vmPtr);
    long tablePtr = jvmObj.getMemberAddress("facade.cl.class_tables.primitive_array_classes");
    long ptr = context.readPointer(tablePtr + (offset * context.getWordLength().size));
    return ptr;
  }

  /**
   * Maps a type signature character to its table slot. 'V' and unknown characters return 0 without
   * reading memory.
   */
  public long getPrimitiveArray(char type) throws CorruptDataException, MemoryAccessException {
    long offset = 0;
    switch (type) {
    case 'Z':
      offset = 1;
      break;
    case 'B':
      offset = 2;
      break;
    case 'C':
      offset = 3;
      break;
    case 'S':
      offset = 4;
      break;
    case 'I':
      offset = 5;
      break;
    case 'J':
      offset = 6;
      break;
    case 'F':
      offset = 7;
      break;
    case 'D':
      offset = 8;
      break;
    default:
      return 0;
    }
    return getPrimitiveArray(offset);
  }

  /**
   * Uses the same slot numbering as the array table, but slot 0 is the void class and the table is
   * primitive_classes.
   */
  public long getPrimitiveClass(char type) throws CorruptDataException, MemoryAccessException {
    long offset = 0;
    switch (type) {
    case 'V':
      offset = 0;
      break;
    case 'Z':
      offset = 1;
      break;
    case 'B':
      offset = 2;
      break;
    case 'C':
      offset = 3;
      break;
    case 'S':
      offset = 4;
      break;
    case 'I':
      offset = 5;
      break;
    case 'J':
      offset = 6;
      break;
    case 'F':
      offset = 7;
      break;
    case 'D':
      offset = 8;
      break;
    default:
      return 0;
    }

    long vmPtr = getJavaVM().getAddress();
    DataObject jvmObj = new DataObject(null, "Jvm", context);
    jvmObj.setAddress(vmPtr);
    long tablePtr = jvmObj.getMemberAddress("facade.cl.class_tables.primitive_classes");
    long ptr = context.readPointer(tablePtr + (offset * context.getWordLength().size));
    return ptr;
  }

  /**
   * Entry in tlhMap. A false allocated value marks the reserved unused part of a thread allocation
   * cache.
   */
  private class TlhChunk {
    long length;

    boolean allocated;

    TlhChunk(long length, boolean allocated) {
      this.length = length;
      this.allocated = allocated;
    }
  }

  /**
   * Yields every committed_code record reachable from the JIT's avl_tree_root. If the type has a
   * left member, the records form a binary tree and are visited parent first, then left subtree,
   * then right subtree. Otherwise they form a list that ends at a zero link or when it loops back
   * to the root. A read failure ends the iteration quietly rather than throwing.
   */
  private class CompiledMethodsIterator implements Iterator {

    private DataObject committedCodeDO;

    private CompiledMethod currentMethod;

    /**
     * Holds the entries of ancestors whose right child has not been visited yet.
     */
    private Stack visited;

    /**
     * Children of the method most recently returned. Each link is cleared once followed, so a
     * popped entry resumes at its right child.
     */
    private StackEntry currentStackEntry;

    private boolean isAVL = false;

    private long AVLRoot;

    CompiledMethodsIterator() throws CorruptDataException {
      committedCodeDO = new DataObject(null, "committed_code", context);
      if (committedCodeDO.getDescriptor().getMember("left") != null) {
        isAVL = true;
      }
      visited = new Stack();

      // Two pointer hops are made: first through the JVM RAS block to the JIT RAS block, then from
      // its avl_tree_root field to the first record.
      long jvmRasAddr = context.getRas().jvmRas;
      DataObject jvmRasDO = null;
      jvmRasDO = new DataObject(null, "jvm_ras_t", context);
      jvmRasDO.setAddress(jvmRasAddr);

      long jitRasAddr = -1;
      // This will only tell us where the jit ras is.
      try {
        jitRasAddr = jvmRasDO.getReader().getLong("ras.data.(Long)jitRas");
        jitRasAddr = context.readPointer(jitRasAddr);

        DataObject jitRasDO = null;
        jitRasDO = new DataObject(null, "jit_ras_t", context);
        jitRasDO.setAddress(jitRasAddr);
        AVLRoot = jitRasDO.getReader().getLong("ras.data.(Long)avl_tree_root");
        AVLRoot = context.readPointer(AVLRoot);

      } catch (MemoryAccessException e) {
        throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
      }
      // Zero or a negative root address means there are no compiled methods, and hasNext is false
      // from the start.
      if (AVLRoot > 0) {
        currentMethod = getCompiledMethod(AVLRoot);
        if (isAVL) {
          currentStackEntry = new StackEntry(currentMethod.left,
              currentMethod.right);
        }
      } else {
        currentMethod = null;
      }
    }

    /**
     * Reuses the single committedCodeDO, so each result holds copied values rather than a live
     * view of the record.
     */
    private CompiledMethod getCompiledMethod(long address)
        throws CorruptDataException {
      committedCodeDO.setAddress(address);
      try {
        if (isAVL) {
          long left = committedCodeDO.getReader().getLong("(Long)left");
          long right = committedCodeDO.getReader().getLong("(Long)right");
          long mb = committedCodeDO.getReader().getLong("(Long)mb");
          long start = committedCodeDO.getReader().getLong("(Long)start");
          long end = committedCodeDO.getReader().getLong("(Long)end");
          return new CompiledMethod(address, left, right, mb, start, end);
        } else {
          long next = committedCodeDO.getReader().getLong("(Long)next");
          long mb = committedCodeDO.getReader().getLong("(Long)mb");
          long start = committedCodeDO.getReader().getLong("(Long)start");
          long end = committedCodeDO.getReader().getLong("(Long)end");
          return new CompiledMethod(address, next, mb, start, end);
        }
      } catch (MemoryAccessException e) {
        throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
      }
    }

    public boolean hasNext() {
      return currentMethod != null;
    }

    public Object next() {
      if (currentMethod == null)
        return null;
      CompiledMethod toReturn = currentMethod;
      if (!isAVL) {
        // Comparing with AVLRoot stops a circular list after one lap.
        if (currentMethod.next == 0 || currentMethod.next == AVLRoot) {
          currentMethod = null;
        } else {
          try {
            currentMethod = getCompiledMethod(currentMethod.next);
          } catch (CorruptDataException e) {
            currentMethod = null;
          }
        }
      } else {
        // The loop ends after taking one step down, or when the stack is empty. When a subtree is
        // finished, it pops back to the nearest ancestor that still has a right child.
        while (true) {
          if (currentStackEntry.left != 0) {
            visited.push(currentStackEntry);
            // walk down the left tree
            try {
              currentMethod = getCompiledMethod(currentStackEntry.left);
            } catch (CorruptDataException e) {
              currentMethod = null;
              return toReturn;
            }
            // Clearing left on the pushed entry means that, when this entry is popped later, the
            // walk goes straight to its right child.
            currentStackEntry.left = 0;
            currentStackEntry = new StackEntry(currentMethod.left,
                currentMethod.right);
            break;
          } else if (currentStackEntry.right != 0) {
            // walk down the right tree
            try {
              currentMethod = getCompiledMethod(currentStackEntry.right);
            } catch (CorruptDataException e) {
              currentMethod = null;
              return toReturn;
            }
            currentStackEntry.right = 0;
            currentStackEntry = new StackEntry(currentMethod.left,
                currentMethod.right);
            break;
          } else if (!visited.empty()) {
            currentStackEntry = (StackEntry) visited.pop();
          } else {
            currentMethod = null;
            break;
          }
        }
      }
      return toReturn;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    private class StackEntry {

      long right;

      long left;

      StackEntry(long left, long right) {
        this.left = left;
        this.right = right;
      }
    }

  }

  /**
   * Snapshot of one committed_code record. The tree constructor fills left and right, and the list
   * constructor fills next. The fields the constructor does not fill stay 0.
   */
  private class CompiledMethod {

    long address;

    long mb;

    long left;

    long right;

    long next;

    long start;

    long end;

    CompiledMethod(long address, long left, long right, long mb, long start,
        long end) {
      this.address = address;
      this.left = left;
      this.right = right;
      this.mb = mb;
      this.start = start;
      this.end = end;
    }

    public CompiledMethod(long address, long next, long mb, long start,
        long end) {
      this.address = address;
      this.next = next;
      this.mb = mb;
      this.start = start;
      this.end = end;
    }

    /**
     * Reports only the tree links, so list records show both links as 0.
     */
    public String toString() {
      StringBuffer outstring = new StringBuffer();
      outstring.append("CompiledMethodImpl\n ");
      outstring.append("\tLeft node @ 0x" + Long.toHexString(left));
      outstring.append("\tRight node @ 0x" + Long.toHexString(right));
      return outstring.toString();
    }

    public Long getAddress() {
      return new Long(address);
    }

    public long getMb() {
      return mb;
    }

    public long getEndAddress() {
      return end;
    }

    public long getStartAddress() {
      return start;

    }

    public Long getLeft() {
      return new Long(left);
    }

    public Long getRight() {
      return new Long(right);
    }
  }

  /**
   * Locates the trace data in either of two layouts. If DgData has a non-zero utGlobalDataP member
   * address, the ut structures are used. Otherwise DgData is read with the Dg trace types. Any
   * failure leaves traceGlobal at 0, which disables trace rather than failing construction of the
   * runtime.
   */
  private class TraceSpec {
    DataObject traceFileHeaderDO = null;

    DataObject traceBufferDO = null;

    StructuredDataLocator traceBufferReader = null;

    DataObject traceDataDO = null;

    /**
     * Filled only when traceGlobal is non-zero, so the header and buffer reads are sized from the
     * file header.
     */
    int traceBufferSize = 0;

    long traceFileHeaderAddr = 0;

    int traceFileHeaderLength = 0;

    long traceGlobal = 0;

    TraceSpec() {
      long ptrData = 0;

      try {
        long dgOffset = jvmReader.getLong("facade.dg.(Long)dataP");

        DataObject dgDataObj = new DataObject(null, "DgData", context);
        dgDataObj.setAddress(dgOffset);

        ptrData = dgDataObj.getMemberAddress("utGlobalDataP");
        if (ptrData != 0) {
          DataObject globalDataObj = new DataObject(null, "utGlobalData",
              context);
          traceDataDO = globalDataObj;
          globalDataObj.setAddress(ptrData);
          StructuredDataLocator globalDataReader = globalDataObj.getReader();
          traceFileHeaderDO = new DataObject(null, "utTraceFileHdr", context);
          traceFileHeaderAddr = globalDataReader.getLong("(Long)traceHeader");
          traceFileHeaderDO.setAddress(traceFileHeaderAddr);

          traceBufferDO = new DataObject(null, "utTraceBuffer", context);

        } else {
          traceDataDO = dgDataObj;
          StructuredDataLocator dgDataReader = dgDataObj.getReader();
          traceFileHeaderDO = new DataObject(null, "TraceFileHeader", context);
          traceFileHeaderAddr = dgDataReader.getLong("(Long)traceHeader");
          traceFileHeaderDO.setAddress(traceFileHeaderAddr);

          traceBufferDO = new DataObject(null, "DgTraceBuffer", context);

        }
        // traceGlobal is the head of the global trace buffer chain. Zero means trace is off.
        traceGlobal = traceDataDO.getReader().getLong("(Long)traceGlobal");
        // do some preliminary work on getting the buffers here.
        if (traceGlobal != 0) {
          traceBufferReader = traceBufferDO.getReader();
          traceBufferSize = traceFileHeaderDO.getReader().getInteger(
              "bufferSize");
          traceFileHeaderLength = traceFileHeaderDO.getReader().getInteger(
              "header.length");
          traceGlobal = traceDataDO.getReader().getLong("(Long)traceGlobal");
        }
      }

      // Not being able to read the trace information does not mean we
      // should fail.
      catch (NullPointerException e) {
        ptrData = 0;

      } catch (CorruptDataException e) {
        ptrData = 0;

      } catch (MemoryAccessException e) {
        ptrData = 0;
      }
    }

    boolean isTraceEnabled() {
      return traceGlobal != 0;
    }

    /**
     * Returns null when trace is disabled. Otherwise it returns the raw header bytes at the file
     * header address, up to its header length.
     */
    byte[] getTraceHeader() throws MemoryAccessException {
      if (!isTraceEnabled())
        return null;
      else
        return context.readBytes(traceFileHeaderAddr, traceFileHeaderLength);
    }

    /**
     * Follows the globalNext chain from traceGlobal and orders the buffers by record sequence. Two
     * buffers with the same sequence keep only the later one. A read failure is stored under
     * Long.MAX_VALUE so that it sorts after every real buffer.
     */
    Iterator getTraceBuffers() {
      if (!isTraceEnabled())
        return new Vector().iterator();

      TreeMap bufferBySequence = new TreeMap();

      long traceBufferAddr = 0;

      try {
        // The reader was taken once in the constructor and is reused after each setAddress to read
        // the next link.
        for (traceBufferAddr = traceGlobal; traceBufferAddr != 0; traceBufferAddr = traceBufferReader
            .getLong("(Long)globalNext")) {
          // set up my dataobject
          traceBufferDO.setAddress(traceBufferAddr);
          long sequence = traceBufferReader.getLong("record.sequence");
          long rawTraceBufferAddr = traceBufferDO
              .getMemberAddress("record");
          bufferBySequence.put(new Long(sequence), new Long(
              rawTraceBufferAddr));
        }
      } catch (MemoryAccessException e) {
        bufferBySequence.put(new Long(Long.MAX_VALUE),
            new CorruptDataImpl(e.getPointer(), e.getMessage()));
      }

      catch (CorruptDataException e) {
        bufferBySequence.put(new Long(Long.MAX_VALUE), e.getCorruptData());
      }
      final Iterator bufferBySequenceIterator = bufferBySequence.entrySet()
          .iterator();
      return new Iterator() {

        public boolean hasNext() {
          return bufferBySequenceIterator.hasNext();
        }

        // Buffer bytes are read only when requested, traceBufferSize bytes from the record
        // address. A failed read is returned as CorruptData in the buffer's place.
        public Object next() {
          Object value = ((Map.Entry) bufferBySequenceIterator.next()).getValue();
          if (value instanceof CorruptData)
            return value;
          long buf = ((Long) value).longValue();
          try {
            return context.readBytes(buf, traceBufferSize);
          } catch (MemoryAccessException e) {
            return new CorruptDataImpl(e.getPointer(), e.getMessage());
          }
        }

        public void remove() {
          throw new UnsupportedOperationException();

        }

      };
    }
  }

  /**
   * Returns the same object that equals and hashCode are based on.
   */
  public DataObject getMyObject() {
    return myDataObject;
  }
}
