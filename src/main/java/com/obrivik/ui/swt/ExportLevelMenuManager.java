/*
 * Builds an abstract menu of export levels in which each entry pairs a level with a predicate over
 * the document's activated levels and content. Entries are created in display order with
 * separators between groups. A menu listener re-evaluates every predicate each time the menu is
 * about to show, so enablement follows the document's current state. Choosing an entry passes its
 * level to runAction, which subclasses implement to perform the export.
 */
package com.obrivik.ui.swt;

import com.obrivik.edit.ElementManager;
import com.obrivik.exporters.ExportLevel;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.compound_text.CompoundDocumentCreator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;

public abstract class ExportLevelMenuManager extends MenuManager {
	private final ScriptDocument		fDocument;
	/**
	 * Every action added through addAction, kept so the menu listener can refresh them.
	 */
	private final List<ExportLevelAction>	fActions;
	private final I18n                  fI18n;

	public ExportLevelMenuManager(ScriptDocument document, String name, ImageDescriptor image) {
		super(name, image, null);

		fI18n = document.getI18n();
		fDocument = document;
		fActions = new ArrayList<ExportLevelAction>();

		// Enablement is recomputed on each opening rather than by listening to the document, so
		// actions keep their last state between openings.
		addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				for (Iterator iterator = fActions.iterator(); iterator.hasNext();) {
					ExportLevelAction action = (ExportLevelAction) iterator.next();
					action.checkAvailability();
				}
			}
		});

		addAction(fI18n.format(Messages.EXPORT_LEVEL_DIALOG_EXPOSE), ExportLevel.EXPOSE, new ExportLevelChecker() {
		    public boolean canExportLevel() {
		        return fDocument.isLevelStepsActivated(false);
		    }
		});

		// Annotation variants also require frames with annotation data, checked by hasAnnotations
		// with the document passed as its own plot.
		addAction(fI18n.format(Messages.EXPORT_LEVEL_DIALOG_ANNOTATIONS_AND_EXPOSE), ExportLevel.ANNOTATIONS_AND_EXPOSE, new ExportLevelChecker() {
		    public boolean canExportLevel() {
		        return fDocument.isLevelStepsActivated(false) && ExportLevelMenuManager.hasAnnotations(fDocument, fDocument);
		    }
		});

		addAction(fI18n.format(Messages.EXPORT_LEVEL_DIALOG_TREATMENT), ExportLevel.TREATMENT, new ExportLevelChecker() {
		    public boolean canExportLevel() {
		        return fDocument.isLevelScenesActivated(false);
		    }
		});

		addAction(fI18n.format(Messages.EXPORT_LEVEL_DIALOG_ANNOTATIONS_AND_TREATMENT), ExportLevel.ANNOTATIONS_AND_TREATMENT, new ExportLevelChecker() {
		    public boolean canExportLevel() {
		        return fDocument.isLevelScenesActivated(false) && ExportLevelMenuManager.hasAnnotations(fDocument, fDocument);
		    }
		});

		addAction(fI18n.format(Messages.EXPORT_LEVEL_DIALOG_SCRIPT), ExportLevel.SCRIPT, new ExportLevelChecker() {
		    public boolean canExportLevel() {
		        return fDocument.isLevelFramesActivated(false);
		    }
		});

		addAction(fI18n.format(Messages.EXPORT_LEVEL_DIALOG_ANNOTATIONS_AND_SCRIPT), ExportLevel.ANNOTATIONS_AND_SCRIPT, new ExportLevelChecker() {
		    public boolean canExportLevel() {
		        return fDocument.isLevelFramesActivated(false) && ExportLevelMenuManager.hasAnnotations(fDocument, fDocument);
		    }
		});

		add(new Separator());

		addAction(fI18n.format(Messages.EXPORT_LEVEL_DIALOG_ANNOTATIONS), ExportLevel.ANNOTATIONS_AUTO, new ExportLevelChecker() {
		    public boolean canExportLevel() {
		        return ExportLevelMenuManager.hasAnnotations(fDocument, fDocument);
		    }
		});

		add(new Separator());

		addAction(fI18n.format(Messages.EXPORT_LEVEL_DIALOG_OUTLINES_STEPS), ExportLevel.OUTLINES_STEPS, new ExportLevelChecker() {
		    public boolean canExportLevel() {
		        return fDocument.isLevelStepsActivated(false);
		    }
		});

		// Scene outlines accept either scenes or frames. The combined entry below also needs
		// steps, so steps and frames active with scenes off still enables it.
		addAction(fI18n.format(Messages.EXPORT_LEVEL_DIALOG_OUTLINES_SCENES), ExportLevel.OUTLINES_SCENES, new ExportLevelChecker() {
		    public boolean canExportLevel() {
		        return fDocument.isLevelScenesActivated(false) || fDocument.isLevelFramesActivated(false);
		    }
		});

		addAction(fI18n.format(Messages.EXPORT_LEVEL_DIALOG_OUTLINES_STEPS_AND_SCENES), ExportLevel.OUTLINES_STEPS_AND_SCENES, new ExportLevelChecker() {
		    public boolean canExportLevel() {
		        return (fDocument.isLevelStepsActivated(false) && (fDocument.isLevelScenesActivated(false) || fDocument.isLevelFramesActivated(false)));
		    }
		});

		add(new Separator());

		addAction(fI18n.format(Messages.EXPORT_LEVEL_DIALOG_IDEAS), ExportLevel.IDEAS, new ExportLevelChecker() {
		    public boolean canExportLevel() {
		        return fDocument.getIdeas().size() > 0;
		    }
		});

		add(new Separator());

		// Complete plot export needs the non-archived plots to carry a non-default value among the
		// plot properties; the plain plot entry below only needs at least one non-archived plot.
		addAction(fI18n.format(Messages.EXPORT_LEVEL_DIALOG_PLOTS_COMPLETE), ExportLevel.PLOTS_ALL_PROPERTIES, new ExportLevelChecker() {
		    public boolean canExportLevel() {
		        return fDocument.getNonArchivePlots(false).hasNonDefaultProperties(CompoundDocumentCreator.kPlotProperties, new int[] {
				    	1
				});
		    }
		});

		addAction(fI18n.format(Messages.EXPORT_LEVEL_DIALOG_PLOTS), ExportLevel.PLOTS_DESCRIPTIONS, new ExportLevelChecker() {
		    public boolean canExportLevel() {
		        return fDocument.countNonArchivePlots() > 0;
		    }
		});

		add(new Separator());

		addAction(fI18n.format(Messages.EXPORT_LEVEL_DIALOG_CHARACTERS_COMPLETE), ExportLevel.CHARACTERS_ALL_PROPERTIES, new ExportLevelChecker() {
		    public boolean canExportLevel() {
		        return fDocument.getCharacters().hasNonDefaultProperties(CompoundDocumentCreator.kCharacterProperties, new int[] {
				    	1
				});
		    }
		});

		addAction(fI18n.format(Messages.EXPORT_LEVEL_DIALOG_CHARACTERS), ExportLevel.CHARACTERS_DESCRIPTIONS, new ExportLevelChecker() {
		    public boolean canExportLevel() {
		        return fDocument.getCharacters().size() > 0;
		    }
		});

		add(new Separator());

		addAction(fI18n.format(Messages.EXPORT_LEVEL_DIALOG_LOCATIONS_COMPLETE), ExportLevel.LOCATIONS_ALL_PROPERTIES, new ExportLevelChecker() {
		    public boolean canExportLevel() {
		        return fDocument.getLocations().hasNonDefaultProperties(CompoundDocumentCreator.kLocationProperties, new int[] {
				    	1
				});
		    }
		});

		addAction(fI18n.format(Messages.EXPORT_LEVEL_DIALOG_LOCATIONS), ExportLevel.LOCATIONS_DESCRIPTIONS, new ExportLevelChecker() {
		    public boolean canExportLevel() {
		        return fDocument.getLocations().size() > 0;
		    }
		});
	}

	/**
	 * Subclass hook invoked with the chosen entry's level when that entry runs.
	 */
	public abstract void runAction(ExportLevel exportLevel);

	/**
	 * Registers the action both in the refresh list and as a menu item, so menu order equals call
	 * order.
	 */
	private void addAction(String label, ExportLevel exportLevel, ExportLevelChecker checker) {
		ExportLevelAction action = new ExportLevelAction(label, exportLevel, checker);
		fActions.add(action);
		add(action);
	}

	/**
	 * Returns false at once when none of the frame, scene or step levels is active. Otherwise
	 * reports whether any frame under the plot has a non-default value in the single property
	 * checked.
	 */
	public static boolean hasAnnotations(ScriptDocument document, Plot plot) {
		if(!document.isLevelFramesActivated(false) && !document.isLevelScenesActivated(false) && !document.isLevelStepsActivated(false)) {
			return false;
		}

		return ElementManager.getAllFrames(plot).hasNonDefaultProperties(new int[]{
				288
			}, new int[] {
				});
	}

	private class ExportLevelAction extends Action {
		private final ExportLevel			fExportLevel;
		private final ExportLevelChecker	fExportLevelChecker;

		ExportLevelAction(String labelBase, ExportLevel level, ExportLevelChecker checker) {
			// Appends an ellipsis character to the label and creates a plain push button.
			super(labelBase + "\u2026", IAction.AS_PUSH_BUTTON);

			fExportLevel = level;
			fExportLevelChecker = checker;
		}

		public void run() {
			runAction(fExportLevel);
		}

		/**
		 * Enables the action exactly when its checker currently allows export.
		 */
		void checkAvailability() {
			this.setEnabled(fExportLevelChecker.canExportLevel());
		}
	}

	/**
	 * Per-entry predicate deciding whether that entry is enabled.
	 */
	private interface ExportLevelChecker {
		boolean canExportLevel();
	}
}
