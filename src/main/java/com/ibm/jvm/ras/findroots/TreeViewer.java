/*
 * Loads the indented text written by the Print* commands into the shared graph and shows it as a
 * Swing tree. The constructor reads the file twice. The first pass reads it as a data stream only
 * to refuse a portable heap dump. The second pass reads it line by line: each object line becomes
 * an object record plus a graph vertex, linked to the most recent line one level shallower. After
 * graph.complete() and setPrintClient(this), GraphTreeModel backs the JTree, and a text field
 * finds an object by hex address and selects the path to it.
 */
package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.util.IntegerArray;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;

/**
 * Show a tree.  we need to pre-build the whole tree - ugh.
 *
 */
public class TreeViewer extends PrintBase {

    /**
     * We reserve "1" for the special "ID" of the overall root.  The
     * "real" overall root is "2".
     */
    int rootId = 2;

    JFrame frame;
    JTree tree;
    GraphTreeModel model;

    /**
     * totalCount sums the counts on top-level lines and totalRoots counts those lines; both only
     * feed the sentinel's label in getName.
     */
    int    totalCount = 0;
    int    totalRoots = 0;

    boolean debug = false;

    TreeViewer(String[] args) {

	frame = new JFrame("TreeViewer");

	if (args.length < 1) {
	    System.err.println("Usage: java com.ibm.jvm.ras.findroots.TreeViewer <filename>");
	    System.exit(1);
	}
        
        try {
            FileInputStream fis = new FileInputStream(args[0]);
            BufferedInputStream bis = new BufferedInputStream(fis);
            DataInputStream dis = new DataInputStream(bis);
            String header = "";
            try {
                // readUTF takes the first two bytes as a length and decodes that many bytes, so
                // only a file whose leading string is exactly "portable heap dump" is refused.
                header = dis.readUTF();
            } catch (Exception e) {
                // a text file shorter than its first two bytes read as a length is no phd
            }
            dis.close();
            if (header.equals("portable heap dump")) {
	        System.err.println("Error - you are trying to run TreeViewer on a phd file whereas you");
                System.err.println("should be running it on the output from one of the Print* commands.");
	        System.exit(4);
            }
        } catch (Exception e) {
            System.err.println("Error: could not open " + args[0] + " because: " + e);
            System.exit(2);
        }

	BufferedReader in = null;
        File file = null;
	try {
	    file = new File(args[0]);
	    in = new BufferedReader(new FileReader(file));
	} catch (Exception e) {
	    System.err.println("Error: could not open " + args[0] + " because: " + e);
	    System.exit(2);
	}
	long length = file.length();  // for a percentage progress counter
	long total = 0;

	graph.sizeMatters = true;

	try {
	    String line = null;

	    Hashtable seenClasses = new Hashtable();
	    IntegerArray stack = new IntegerArray();

    	    int doingObject = 0;
	    int doingPercent = 1;
	    int firstTab = 0;
	    int count = -1;
	    int indent = -1;

	    int linenum = 0;

	    // A sentinel object with address -1 becomes the first vertex; getName recognises it by
	    // that -1 and labels it with the totals.
	    addObject(-1, -1, -1, -1);
	    graph.addVertex(ids.size(), -1);

	    while((line = in.readLine()) != null) { 
		total += line.length() + 1; // line feed
		linenum++;
		try {
		    indent = 0;
		    while(indent < line.length() && line.charAt(indent) == ' ') indent++;
		    // Lines whose leading spaces are not a multiple of three are skipped, as are lines
		    // with no space after the first field.
		    if ((indent % 3) != 0) {
			continue;
		    }

		    int space1 = indent;

		    while (space1 < line.length()) {
			if (line.charAt(space1) == ' ') break;
			space1++;
		    }

		    if (space1 >= line.length()) {
			continue;
		    }

		    int padlen = 0;

		    count = Integer.parseInt(line.substring(indent, space1));

		    // Only lines whose second field starts with '0' or '#' are objects; if the line ends
		    // right after the space, charAt throws and the catch below decides.
		    if (line.charAt(space1+1) == '0' || line.charAt(space1+1) == '#') {
			int space2 = line.indexOf(' ', space1+1);
			int address;
                        
                        // The address is written either as "#..." or as "0x..."
                        if(line.charAt(space1+1) == '#') {
                            // Parsing as long and casting keeps the low 32 bits, so "0x80000000"
                            // still parses and becomes -2147483648.
                            address = (int)Long.parseLong(line.substring(space1+2, space2), 16);
			} else {
                            address = (int) Long.parseLong(line.substring(space1+3, space2), 16);
                        }
			String clname = line.substring(space2+1);

			// Depth is indent/3 less the base depth firstTab; with firstTab 2, a line with 9
			// spaces has depth 1.
			indent = indent/3 - firstTab;

			if (indent == 0) {   // top-level line
			    // From the second top-level line on, vertex 1 becomes the root, with edges to
			    // vertex 2 (the first top-level line) and to ids.size()+1, the id this line's
			    // vertex is about to get.
			    if (doingObject != 0) {
				rootId = 1;
			        graph.addEdge(1, 2);
			        graph.addEdge(1, ids.size() + 1);
			    }
			    totalCount += count;
			    totalRoots++;  // for the display 
			}

			// Each distinct class name is stored once through stringDump; its index is
			// strings.size() read before that call and is reused for later lines naming the same
			// class.
			Integer clidstr = (Integer) seenClasses.get(clname);
    
			if (clidstr == null) {
			    clidstr = new Integer(strings.size());
			    seenClasses.put(clname, clidstr);
	    
			    stringDump(clname);
			}

			// The vertex id is ids.size() taken right after addObject, which getName reverses with
			// ids.get(id-1).
			addObject(address, clidstr.intValue(), count, 1);
			graph.addVertex(ids.size(), count);

			if (indent > 0) {

			    // if we're starting a subtree then discard earlier roots
			    if (stack.size() == 0) {
				// The stack is empty only on the first object line, so if that line is indented
				// its depth becomes the base firstTab and it counts as depth 0.
				firstTab = indent;
				indent = 0;
			    } else {

				if (debug) System.out.println("doing line number " + linenum + " " + line);
				if (debug) System.out.println("address = " + hex(address) + " count = " + count + " indent = " + indent + " name = " + clname);
				
				// stack.get(d) holds the id of the latest line at depth d, so this edge comes from
				// the last line one level up.
				graph.addEdge(stack.get(indent-1), ids.size());
			    }

			}

			// For depths 0,1,2,1 the stack goes [a], [a,b], [a,b,c]; then d takes its edge from a
			// and the stack becomes [a,d,c].
			if (indent >= stack.size()) { // start of a new section
			    stack.add(ids.size());
			    if (debug) System.out.println("doing line number " + linenum + " added to stack to make size " + stack.size());
			} else { // return to prior level
			    stack.put(indent, ids.size()); // replace
			    if (debug) System.out.println("doing line number " + linenum + " put in stack to make size " + stack.size());
			}

			doingObject = 1;

			// total counts characters plus one per line, so the ratio tracks the file length; for
			// a 1000-byte file "done 10%" prints once total passes 100, and at most one message
			// prints per line.
			if (((double) total / (double) length) > (double) doingPercent / 10.0) {
			    System.out.println("done " + (doingPercent*10) + "%");
			    doingPercent++;
			}

		    }

		} catch (Exception e) {
		    // Failures before the first object line are ignored so header text cannot stop
		    // loading. After it, a "*** doing" line ends the read, and any other failure prints
		    // the line and exits with status 1.
		    if (doingObject == 0) {
		    } else if (line.startsWith("*** doing")) {
			break;
		    } else {
			System.out.println("exception at line " + linenum + ": " + line);
			e.printStackTrace();
			System.exit(1);
		    }
		}

	    }

	    in.close();
	} catch (Exception e) {
	    System.err.println("Error: unexpected exception: " + e);
	    System.exit(3);
	}

	// complete runs only after every vertex and edge is added; setPrintClient makes
	// Vertex.toString label vertices through getName.
	graph.complete();

	graph.setPrintClient(this);

	model = new GraphTreeModel(this);

	UIManager.put("Tree.font", new Font("Courier", Font.PLAIN, 12));
	tree = new JTree();
	tree.setModel(model);

	JScrollPane scroller = new JScrollPane(tree);

	Box vBox = Box.createVerticalBox();
	
	JPanel findPanel = new JPanel();
	findPanel.setMaximumSize(new Dimension(1000, 20));
	JTextField textField = new JTextField(20);
        
	textField.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
                
		JTextField f = (JTextField) e.getSource();
                
		String id = e.getActionCommand(); 
                
                // The optional prefix is stripped so the entry parses the same way as the
                // addresses in the file.
                if(id.startsWith("0x") || id.startsWith("0X")) {
                    id = id.substring(2);
                }
                
		int idint = 0;  // so exception compiles
		try {
		    // parsed like the addresses in the file, so high addresses are found too
		    idint = (int) Long.parseLong(id, 16);
		} catch (Exception ex) {
		    System.out.println("not a hex id: " + id);
		    return;
		}

		Object [] path = model.getPath(idint, null);

		// The field is cleared after every lookup, found or not; an entry that fails to parse
		// returned earlier and stays in the field.
		f.setText("");

		if (path == null) {
		    System.out.println("could not find path to " + id);
		} else {
		    
		    final TreePath selectPath = new TreePath(path);

		    class Refresh implements Runnable {
			JTree tree;
			TreePath path;

			/**
			 * The constructor queues the object itself with invokeLater, so expanding, scrolling
			 * and selecting run later on the event dispatch thread.
			 */
			Refresh(JTree tree, TreePath path) {
			    this.tree = tree;
			    this.path = path;
			    SwingUtilities.invokeLater(this);
			} 
		     
			public void run() {
			    tree.makeVisible(path);
			    tree.scrollPathToVisible(path);
			    tree.setSelectionPath(path);
			}
		    }

		    new Refresh(tree, selectPath);

		}
	    }
	});
	
	findPanel.add(new JLabel("Find id:"));
	findPanel.add(textField);
	vBox.add(findPanel);
	vBox.add(scroller);

	ImageIcon icon = new ImageIcon(TreeViewer.class.getResource("tree.gif"));

	frame.setIconImage(icon.getImage());
	frame.addWindowListener(new WindowAdapter() {
	    // Closing the window ends the whole program.
	    public void windowClosing(WindowEvent e) {
		frame.dispose();
		System.exit(0);
	    }
	});
	frame.getContentPane().add(vBox, BorderLayout.CENTER); 
	frame.setSize(400, 600);
	frame.setVisible(true);
    }


    /**
     * Try and work out our class name.
     */
    String className() {
	return "TreeViewer";
    }
    public String getName(int id) {  // Client interface method

	// Apart from the sentinel, the label is the graph size for this id, then the address in hex,
	// then the class name looked up through indexes.
	int ptr = ids.get(id-1);
	
	if (ptr == -1) {
	    return "" + totalCount + " total in " + totalRoots + " roots";
	}

	return "" + graph.getSize(id) + " 0x" + hex(ptr) + " " + getString(indexes.get(id-1));
    }

    public static void main(String[] args) {
	new TreeViewer(args);
    }
}
