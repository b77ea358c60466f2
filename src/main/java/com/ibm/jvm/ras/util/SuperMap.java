package com.ibm.jvm.ras.util;

import java.util.BitSet;

public abstract class SuperMap {

    abstract void allocNewValues(int newSize);
    abstract Object getValues();
    abstract void put(int key, Object values, int index);

    public int memoryUsage(){
        return 9*tableSize;
    }
    /**
     * Grow the hash table to the next prime above twice its size.
     */
    void rehash(){
        // The old arrays are kept so every occupied slot can be reinserted into the new table.
        int []myKeys = keys;
        Object myValues = getValues();
        BitSet myOccupied = occupied;
        // Doubles, then steps to the next number isprime accepts; e.g. 17 grows to 41.
        tableSize = tableSize << 1;
        while(!isprime(++tableSize))
            ;
        keys = new int[tableSize];
        allocNewValues(tableSize);
        occupied = new BitSet();
        slotsInUse = 0;
        // Each reinsertion through putIndex increments size, so the original count is restored
        // afterwards.
        int mySize = size;
        for(int i = 0; i < myKeys.length; i++)
            if(myOccupied.get(i))
                put(myKeys[i], myValues, i);
        size = mySize;
    }

    /**
     * Get index corresponding to the key.
     * @param key the key to search for
     * @return the index of this key in keys array or -1 if not found.
     */
    int getIndex(int key){
        for(int i = 0; i < tableSize; i++){
            // The sign bit is cleared so the modulo hashes stay non-negative.
            int index = h(key & 0x7FFFFFFF, i);
            // An empty slot ends the probe chain; this relies on no slot being cleared once set.
            if(!occupied.get(index)) return -1;
            if(keys[index] == key) return index;
        }
        return -1;
    }

    void checkRehash(){
        // Grows once more than three quarters of slots are used; at 17 slots, on the 13th key.
        if(slotsInUse > 3*tableSize / 4)
            rehash();
    }
    /**
     * An existing key returns its slot without changing size. The Error comes only if every probe
     * finds another key.
     */
    int putIndex(int key){
        for(int i = 0; i < tableSize; i++){
            int index = h(key & 0x7FFFFFFF, i);
            if(!occupied.get(index)) {
                size++;
                keys[index] = key;
                occupied.set(index);
                slotsInUse++;
                return index;
            }
            if(keys[index] == key)
                return index;
        }
        throw new Error("table full! key = " + key + " tableSize = " + tableSize + " slotsInUse = " + slotsInUse);
    }

    /** Initial size of hashed tables. */
    final static int INITIAL_SIZE = 17;

    /** Keys of the hashed table. */
    int []keys = new int [INITIAL_SIZE];

    /** Current size of table */
    int tableSize = INITIAL_SIZE;
    int slotsInUse;

    /** Map showing which slots are occupied
     */
    BitSet occupied = new BitSet();

    /** Number of objects stored in this map */
    int size;

    /** @return the number of elements in the hash map. */
    public int size(){
        return size;
    }

    /**
     * Reads the map's current arrays on each call, so a put that rehashes mid-iteration changes
     * which keys are visited.
     */
    class KeyEnum implements IntEnumeration {

        int index = 0;
        boolean hasMore = true;

        KeyEnum(){
            reset();
        }

        void next(){
            while(index < tableSize && !occupied.get(index))
                index++;
            if(index == tableSize) hasMore = false;
        }

        public boolean hasMoreElements(){
            return hasMore;
        }
        public Object nextElement(){
            return new Integer(nextInt());
        }
        public int nextInt(){
            int ret = keys[index++];
            next();
            return ret;
        }
        /**
         * Returns the next key without advancing.
         */
        public int peekInt(){
            return keys[index];
        }

        public void reset(){
            index = 0;
            hasMore = true;
            next();
        }
    }
    /** @return an enumeration of keys in hashed table. */
    public IntEnumeration getKeys(){
        return new KeyEnum();
    }
    private int h1(int key){return key % tableSize; }
    /**
     * Step lies between 1 and tableSize - 2; with a prime size every probe sequence reaches every
     * slot.
     */
    private int h2(int key){return 1 + key % (tableSize - 2); }
    private int h(int key, int index){
        // The long product keeps index * h2 from overflowing int.
        return (int) ((h1(key) + ((long) index)*h2(key)) % tableSize);
    }

    final static int smallPrimes []=
       {2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37};

    private boolean isprime(int n){
        int divisor = 0;
        for(int i = 0; i < smallPrimes.length; i++)
            if(n % (divisor = smallPrimes[i]) == 0) return false;

        // tmp is halved to near the square root, then doubled as an upper bound; odd trial
        // divisors start after the last small prime.
        int tmp = n;
        while(n / tmp < tmp) tmp = tmp >> 1;
        tmp = tmp << 1;
        divisor += 2;
        while(divisor < tmp) {
            if(n % divisor == 0) return false;
            divisor +=2;
        }
        return true;
    }
}
