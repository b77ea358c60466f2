/*
 * Command-line report over a heap dump. PrintBase drives the parse and calls back here for each
 * object, class and array, and each callback adds a row of type, address, size and class to a
 * table in the Document. parseEnd then writes the total counts, a table of classes sorted by total
 * size and a table of the largest objects. With -summary the per-object rows are not kept. With
 * -totals only the counts recorded in the dump are printed, and the program exits before any
 * parse.
 */
package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.util.IntegerArray;
import com.ibm.jvm.ras.util.SvcdumpProperties;
import com.ibm.jvm.ras.util.html.Document;
import com.ibm.jvm.ras.util.html.Table;

import java.util.Arrays;
import java.util.Comparator;

/**
* Print is a debugging tool and also a summary of snapshot heaps.
* It shows each object and class, followed by a summary by class
* and a table of object size, id, and class.
*/

public class Print extends PrintBase {

	Document doc = new Document(true);
	Table table = new Table(new String[] {"Type", "Address", "Size", "Class"});
	/**
	 * rows counts rows in the current table so it can be split; totalLinks sums reference counts
	 * over objects, classes and object arrays.
	 */
	int rows, totalLinks;
	boolean summary, totals;

	public static void main(String args[]) {
		Print print = new Print();
		print.start(args, "Print");
	}

	String[] options() {
		return new String[] {
			"-summary",
			"-totals"
		};
	}

	String[] optionDescriptions() {
		return new String[] {
			"\tJust print the summary of classes",
			"\tJust print the totals of objects, sizes and refs"
		};
	}

	public boolean parseOption(String option, String value) {
		if ("-summary".equals(option)) {
			summary = true;
			return true;
		}
		if ("-totals".equals(option)) {
			totals = true;
			return true;
		}
		// Options not recognized here are handled by PrintBase.
		return super.parseOption(option, value);
	}

	void printInfo() {
		if (!totals) super.printInfo();
	}

	protected void parseStart() {
		try {
			// Any failure to open the dump exits with status 1.
			dump = new Heapdump(filename,false);
		} catch (Exception ex) {
			System.out.println("Unexpected error: " + ex);
			System.exit(1);
			return;
		}
		if (totals) {
			// For a version 0 dump the totals are not printed, and the user is asked to re-run
			// Convert instead.
			if (dump.version == 0) {
				System.out.println("");
				System.out.println("this is an old-style .phd file, please re-run Convert");
				System.out.println("");
			} else {
				System.out.println("");
				System.out.println("total objects = " + dump.totalObjects);
				System.out.println("total size = " + dump.totalSize);
				System.out.println("total refs = " + dump.totalRefs);
				System.out.println("");
			}
			// The totals mode exits here with status 0, so super.parseStart is never reached and
			// no rows are built.
			System.exit(0);
		}
		super.parseStart();
	}

	protected void parseEnd() {
		super.parseEnd();

		if (!summary)
			doc.addElement(table);
		doc.println("");
		doc.println("total count " + totalCount + " total links " + totalLinks + " total size " + totalSize);
		doc.println("");

		doc.println("Summary of heap usage by class");
		doc.println("");

		createClasses();
		if (_debug)
			System.out.println("finished creating classes, length = " + classes.length);

		// sort the classes by total size, largest first
		classes = (VertexClass[]) classTable.values().toArray(new VertexClass[0]);
		// Descending by total size: cb minus ca is positive when b is bigger, so b sorts first;
		// sizes 100 and 300 give 200, putting the 300 class ahead.
		Arrays.sort(classes, new Comparator() {
			public int compare(Object a, Object b) {
				VertexClass ca = (VertexClass)a;
				VertexClass cb = (VertexClass)b;
				return (int)(cb.totalSize() - ca.totalSize());
			}
		});

		table = new Table(new String[] {"Total size", "Instance size", "Count", "Class"});
		if (_debug)
			System.out.println("print classes");
		for (int i = 0; i < classes.length; i++) {
			VertexClass vc = classes[i];
			String size;
			// Only classes of type 1 or 2 show a single instance size; any other type is shown as
			// "varies".
			if (vc.type != 1 && vc.type != 2)
				size = "varies";
			else
				size = "" + vc.instanceSize;
			table.addRow(new String[] {
				"" + vc.totalSize(),
				size,
				"" + vc.count(),
				"" + vc
			});
		}
		doc.addElement(table);
		doc.println("");

		doc.println("Summary of heap usage by object size");
		doc.println("");

		table = new Table(new String[] {"Size", "Id", "Class"});
		if (_debug)
			System.out.println("go get the biggies");
		IntegerArray biggies = graph.biggestIds();
		if (_debug)
			System.out.println("done biggies");
		// The property findroots.maxbigobjects, 30 by default, caps the rows taken from the front
		// of biggestIds().
		int maxBigObjects = SvcdumpProperties.getIntProperty("findroots.maxbigobjects", 30);
		for (int i = 0; i < maxBigObjects && i < biggies.size(); i++)  {
			int id = biggies.get(i);
			table.addRow(new String[] {
				"" + graph.getSize(id),
				getAddress(id),
				getName(id)
			});
		}
		doc.addElement(table);
	}
	
	void addRow(String cells[]) {
		if (summary) return;
		table.addRow(cells);
		// The post-increment compares the old count, so the table is flushed once it holds 10002
		// rows. The replacement Table has no header row, and the count starts again at 0.
		if (rows++ > 10000) {
			doc.addElement(table);
			table = new Table();
			rows = 0;
		}
	}

	public void objectDump(int address, int classAddress, int flags, int size, int[] references) {
		// PrintBase handles the object first, and the row and link count are added afterwards.
		super.objectDump(address, classAddress, flags, size, references);
		addRow(new String[]{"object", hex(address), size + "", getString(classAddress)});
		totalLinks += references.length;
	}

	public void classDump(int address, int classAddress, int flags, int size, int[] references) {
		super.classDump(address, classAddress, flags, size, references);
		addRow(new String[]{"class", hex(address), size + "", getString(classAddress)});
		totalLinks += references.length;
	}

	public void primitiveArrayDump(int address, int type, int length, int size) {
		super.primitiveArrayDump(address, type, length, size);
		addRow(new String[]{"primarray", hex(address), size + "", type + ""});
	}

	public void objectArrayDump(int address, int classAddress, int flags, int size, int[] references) {
		super.objectArrayDump(address, classAddress, flags, size, references);
		addRow(new String[]{"objarray", hex(address), size + "", getString(classAddress)});
		totalLinks += references.length;
	}
}
