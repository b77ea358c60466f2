/*
 * Prints the largest reachability trees over the graph's strongly connected components, then lists
 * the members of each component that has more than one object. parseEnd builds the component graph
 * sc and copies each vertex's component index and id into two parallel arrays sorted by component.
 * It then calls print. reachability reads sc.reach, so printing only works once parseEnd has set
 * sc.
 */
package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.util.IntegerArray;

public class PrintComponents extends PrintBase {
    StrongComponentsGraph sc;
    IntegerArray dagIndexes = new IntegerArray();
    IntegerArray vertexIds = new IntegerArray();

    public static void main (String[] args){
       PrintComponents t = new PrintComponents();
       t.start(args, "PrintComponents");
    }

	// redefine to parse options and print usage information

	String[] options(){
		return new String[] {
			"-excludeobject <addr>",
			"-excludeclass <name>"
		};
	}

	String[] optionDescriptions(){
		return new String[] {
			"	Exclude object with this address (hex)",
			"	Exclude all objects of this class (eg java/lang/Object)"
		};
	}

    protected void parseEnd(){
        super.parseEnd();

        sc = graph.findStrongComponents();

        // sort to allow us to print the trivial components (no cycles)
        sc.deleted.set(0);

        for(int i=0; i<graph.size; i++){
            dagIndexes.add(graph.dagIndex[i]);
            vertexIds.add(graph.vertexIds.get(i));
        }

        // sort by dag id
        // but do sort by id within each dag

        dagIndexes.sort(vertexIds);

        print(this);

        System.out.println("");
        System.out.println("Now print the contents of the strong components referred to by the #n above");

        for(int i=1; i<sc.size; i++){
            int dagId = sc.vertexIds.get(i);
            int dagcount = sc.dagSizes.get(i);
            if (dagcount != 1){

                // indexOf may land anywhere in the component's run, so k is walked back to the
                // run's first entry before dagcount members are read from it.
                int k = dagIndexes.indexOf(i);
                while (k>0){
                    if (dagIndexes.get(k-1) != i) break;
                    k--;
                }

                // now print out the members of the dag
                System.out.println("");
                System.out.println ("*** #"+hex(dagId)+" ***");
                System.out.println("");

                for(int j=0; j<dagcount; j++){
                    int ref = vertexIds.get(k+j);
                    System.out.println("0x"+getAddress(ref)+" "+super.getName(ref));
                }

            }
        }
    }

    int reachability(int id){
        return sc.reach[id];
    }

    public void print(PrintClient client){

        // Each round recomputes reach, picks the first vertex with the largest value, prints its
        // tree and deletes it, so later rounds pick other vertices; e.g. reach 0, 50, 80, 80 picks
        // index 2. A round where every reach is 0 ends the loop early.
        for(int r = 0; r<maxroots(); r++){

            int maxi = 0;
            int maxreach = 0;

            if (r>0) System.out.println("");
            System.out.println("*** doing root "+r+" ***");
            System.out.println("");

            // place it over subtrees to find maximum

            sc.transitiveClosure();
            log("after trans closure");

            for(int i=0; i<sc.vertexIds.size(); i++){
                int reach = sc.reach[i];
                if (reach > maxreach){
                    maxi = i;
                    maxreach = reach;
                }
            }

            if (maxreach==0) {
                log("no more roots!");
                break;
            }

            int maxId = sc.vertexIds.get(maxi);
            log("max reach = "+maxreach+" for vertex "+client.getAddress(maxId)+" "+client.getName(maxId));

            printTree(sc, maxi);
            sc.deleteTree(maxi);
        }
    }

    public String getName(int id){
        if (sc==null) return super.getName(id);
        int dagId = sc.idToIndex(id);
        int dagcount = sc.dagSizes.get(dagId);
        // A single-member component is named by its one object; larger ones show as #id and the
        // member count.
        if (dagcount == 1){
            int k = dagIndexes.indexOf(dagId);
            int ref = vertexIds.get(k);
            return "0x"+getAddress(ref)+" "+super.getName(ref);
        } else {
            // The "#id" here, in hex as TreeViewer reads it, matches the "*** #n ***" headers printed
            // after the trees.
            return "#"+hex(id)+" "+dagcount;
        }
    }
}
