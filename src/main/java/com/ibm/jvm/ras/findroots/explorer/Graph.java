package com.ibm.jvm.ras.findroots.explorer;

import com.ibm.jvm.ras.util.IntegerArray;
import com.ibm.jvm.ras.util.LongArray;

/**
 * The heap as Explorer read it, for the tree: the sorted object addresses, each object's refs
 * (a count followed by the ref addresses, starting at refsIndex of the object) and the name of each
 * object's type. Empty until set is called.
 */
public class Graph {
  LongArray addresses = new LongArray();
  LongArray refs;
  int[] refsIndex, typeIndex;
  String[] typeNames;
  /**
   * Indexes of the objects no other object refers to, then of one object of each cycle that those
   * do not reach, so every object is below some root.
   */
  int[] roots = new int[0];

  public void set(LongArray addresses, LongArray refs, int[] refsIndex, int[] typeIndex, String[] typeNames) {
    this.addresses = addresses;
    this.refs = refs;
    this.refsIndex = refsIndex;
    this.typeIndex = typeIndex;
    this.typeNames = typeNames;
    int n = addresses.size();
    boolean[] referred = new boolean[n];
    for (int i = 0; i < n; i++) {
      int[] kids = children(i);
      for (int j = 0; j < kids.length; j++) referred[kids[j]] = true;
    }
    IntegerArray r = new IntegerArray();
    boolean[] reached = new boolean[n];
    int[] stack = new int[n];
    for (int pass = 0; pass < 2; pass++) {
      for (int i = 0; i < n; i++) {
        if (reached[i] || pass == 0 && referred[i]) continue;
        r.add(i);
        int top = 0;
        stack[top++] = i;
        reached[i] = true;
        while (top > 0) {
          int[] kids = children(stack[--top]);
          for (int j = 0; j < kids.length; j++) {
            if (!reached[kids[j]]) {
              reached[kids[j]] = true;
              stack[top++] = kids[j];
            }
          }
        }
      }
    }
    roots = new int[r.size()];
    for (int i = 0; i < roots.length; i++) roots[i] = r.get(i);
  }

  /**
   * The indexes of the objects that index refers to. Null refs and addresses not in the dump are
   * left out.
   */
  int[] children(int index) {
    int at = refsIndex[index];
    int count = (int)refs.get(at);
    int[] kids = new int[count];
    int m = 0;
    for (int i = 0; i < count; i++) {
      long ref = refs.get(at + i + 1);
      int j = ref == 0 ? -1 : addresses.indexOf(ref);
      if (j != -1) kids[m++] = j;
    }
    if (m == count) return kids;
    int[] k = new int[m];
    System.arraycopy(kids, 0, k, 0, m);
    return k;
  }

  String label(int index) {
    return "0x" + Long.toHexString(addresses.get(index)) + " " + typeNames[typeIndex[index]];
  }

  /**
   * The shortest chain of indexes from a root to the object at address, or null if the address is
   * not in the dump.
   */
  int[] pathTo(long address) {
    int target = addresses.indexOf(address);
    if (target == -1) return null;
    int[] from = new int[addresses.size()];
    java.util.Arrays.fill(from, -2);
    int[] queue = new int[from.length];
    int head = 0, tail = 0;
    for (int i = 0; i < roots.length; i++) {
      from[roots[i]] = -1;
      queue[tail++] = roots[i];
    }
    while (head < tail && from[target] == -2) {
      int i = queue[head++];
      int[] kids = children(i);
      for (int j = 0; j < kids.length; j++) {
        if (from[kids[j]] == -2) {
          from[kids[j]] = i;
          queue[tail++] = kids[j];
        }
      }
    }
    if (from[target] == -2) return null;
    int n = 0;
    for (int i = target; i != -1; i = from[i]) n++;
    int[] path = new int[n];
    for (int i = target; i != -1; i = from[i]) path[--n] = i;
    return path;
  }
}
