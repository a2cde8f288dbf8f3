/*
 * Turns the loaded tech definitions into two files in the base data folder: a Graphviz digraph of
 * the visible techs and a to-do list. doExport buckets visible techs by x column, then writes
 * column groups, one edge per prerequisite and one colored node per tech. It then fills the to-do
 * file from two writeNoEffectTechs passes and a scan for the default description. Each file is
 * deleted before it is rewritten, and any IOException is logged and ends the export.
 */
package com.torlelia.solarwar;

import com.torlelia.solarwar.gamedefs.BuildingType;
import com.torlelia.solarwar.gamedefs.ModuleDefinition;
import com.torlelia.solarwar.gamedefs.Tech;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TechTreeExport {
	static final Logger log = Logger.getLogger(TechTreeExport.class.getName());
	
	private static final boolean techBoxes = false;
	/**
	 * When true, each non-empty x column becomes a rank = same subgraph, so Graphviz places all
	 * its techs at one position along the left-to-right axis.
	 */
	private static final boolean doGrouping = true;
	
	public static void doExport()
	{
		log.info("Exporting tech tree...");
		
		List<Tech> tree = DefinitionLoader.getInstance().getTechs();
		
		// Hidden techs never widen the column map; maxX starts at 0, so column 0 exists even when
		// no tech is visible.
		int maxX = 0;
		for (Tech t : tree) {
			if (!t.isHidden() && t.getX() > maxX)
				maxX = t.getX();
		}
		
		// Pre-filling indexes 0..maxX lets the next loop add without null checks; visible x values
		// 0, 2, 2 give columns 0, 1, 2, and the empty column 1 is skipped by the grouping loop.
		Map<Integer, List<Tech>> columns = new HashMap<Integer, List<Tech>>();
		for (int i = 0; i <= maxX; i++) {
			columns.put(i, new LinkedList<Tech>());
		}
		for (Tech t : tree) {
			if (!t.isHidden())
				columns.get(t.getX()).add(t);
		}
		
		
		File mySave = new File(Util.getBasePath(), "techtree.txt");
		
		if (mySave.exists())
			mySave.delete();
		
		try {
			FileOutputStream fos = new FileOutputStream(mySave);
			OutputStreamWriter w = new OutputStreamWriter(fos, "UTF-8");
			
			// rankdir=LR draws prerequisites to the left of what they unlock, and style=filled
			// makes each node's color act as its fill.
			w.write("digraph G {\nrankdir=LR;\nnode [style=filled];\nratio = \"auto\";\noverlap = false;\n\n");

            int lastTL = -1;

			if (doGrouping) {
				for (int i = 0; i <= maxX; i++) {
					List<Tech> xList = columns.get(i);
					if (xList.size() > 0) {
						w.write("subgraph x"+i+" {\n");
						w.write("rank = same;\n");
						for (Tech t : xList) {
							w.write(t.getId());
							w.write(";\n");
						}
						w.write("}\n");
					}
				}
			}
			
			w.write("\n\n\n");
			
			// Edges run from prerequisite to dependent, with self-references left out. A hidden
			// prerequisite still appears by id in an edge, and Graphviz draws it as a default node
			// labelled with that id.
			for (Tech t : tree) {
				if (!t.isHidden()) {
					for (String required : t.getRequires()) {
						if (required.equals(t.getId()))
							continue; // Skip self-dependencies
						w.write(required);
						w.write("->");
						w.write(t.getId());
						w.write(";\n");
					}
				}
			}
			
			w.write("\n\n\n");
			
			for (Tech t : tree) {
				if (!t.isHidden()) {

                    // Event wins over hull tech when both flags are set; each color is a Graphviz
                    // hue, saturation, value triple.
                    if (t.isEvent()) {
                        w.write(t.getId());
                        w.write(" [color=\"0.850 0.200 1.000\" label=\"Event: ");
                        w.write(t.getName());
                        w.write("\"];\n");
                    } else if (t.isHullTech()) {
                        w.write(t.getId());
                        w.write(" [color=\"0.100 0.600 1.000\" label=\"");
                        w.write(t.getName());
                        w.write("\"];\n");
                    } else {
                        w.write(t.getId());
                        w.write(" [color=\"0.650 0.200 1.000\" label=\"");
                        w.write(t.getName());
                        w.write("\"];\n");
					}
				}
			}
			
			w.write("\n\n}\n");
			
			w.flush();
			fos.flush();
			w.close();
			fos.close();
			
			
			
			log.info("Exporting todo list");
			mySave = new File(Util.getBasePath(), "todo1.txt");
			
			if (mySave.exists())
				mySave.delete();
			
			fos = new FileOutputStream(mySave);
			w = new OutputStreamWriter(fos, "UTF-8");
			
			w.write("Completely useless:\n");
			
			// true lists techs with no effect that no other tech requires; the false pass below
			// also lists techs whose only effect is unlocking other techs.
			writeNoEffectTechs(w, true);
			
			w.write("\n\n\nNo direct effects:\n");

            writeNoEffectTechs(w, false);
			
			w.write("\n\n\nNo descriptions:\n");
			
			for (Tech t : tree) {
				if (!t.isHidden() && t.getDescription().equals("No description")) {
					w.write(t.getId()+ " / "+t.getLabel()+"\n");
				}
			}
			
			w.flush();
			fos.flush();
			w.close();
			fos.close();
			
			log.info("Export done.");
			
		} catch (IOException ioe) {
			log.error("Unable to export tech tree.", ioe);
		}
		
	}

    /**
     * Writes 'id / label' for each visible tech with no modifiers, no enables, no module
     * definition or building type requiring it and, when ignoreBridges is true, no other tech
     * requiring it. Each tech rescans all modules, buildings and techs.
     */
    private static void writeNoEffectTechs(Writer w, boolean ignoreBridges) throws IOException {
        List<Tech> tree;
        tree = DefinitionLoader.getInstance().getTechs();
        for (Tech t : tree) {
            if (!t.isHidden()) {

                boolean noModifiers = t.getModifierNames().isEmpty();
                boolean noEnables = t.getEnable().isEmpty();
                boolean noModules = true;
                for (ModuleDefinition md : DefinitionLoader.getInstance().getModuleDefinitions()) {
                    if (md.getRequires().contains(t.getId())) {
                        noModules = false;
                        break;
                    }
                }
                boolean noBuildings = true;
                for (BuildingType bt : DefinitionLoader.getInstance().getBuildings().values()) {
                    if (bt.getRequiredTechs().contains(t.getId())) {
                        noBuildings = false;
                        break;
                    }
                }

                boolean noFollowingTechs = true;
                for (Tech myTech : DefinitionLoader.getInstance().getTechs()) {
                    if (myTech == t)
                        continue;
                    if (myTech.getRequires().contains(t.getId())) {
                        noFollowingTechs = false;
                        break;
                    }
                }

                if (!ignoreBridges)
                    noFollowingTechs = true;

                if (noModifiers && noEnables && noModules && noBuildings && noFollowingTechs) {
                    w.write(t.getId()+ " / "+t.getLabel()+"\n");
                }
            }
        }
    }
}
