/*
 * Base for the guidance builders that fill a GuidancePart with explanatory text and editable
 * fields. Each field helper closes the current paragraph, adds a label, adds a field bound to a
 * PropertyProvider and closes the paragraph again, so every field sits in its own paragraph. The
 * providers resolve their property container when asked rather than at build time. They read the
 * panel's current plot container, a turning point in it, its main character, the panel's document
 * or a station child of that document. Lookups that throw are logged and return null instead of a
 * container.
 */
package com.obrivik.ui.swt.mainpanels.guidance;

import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.TurningPoint;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.mainpanels.guidance.GuidancePart.PropertyProvider;

import java.util.Iterator;

import org.apache.log4j.Logger;

public abstract class AbstractGuidanceBuilder implements GuidanceBuilder {
	private static final Logger sLogger = Logger
			.getLogger(AbstractGuidanceBuilder.class);

	protected final GuidancePanel fGuidancePanel;
	protected final ScriptDocument fDocument;
	/**
	 * Computed once from the document's i18n at construction, so subclasses reuse it without
	 * formatting it again.
	 */
	protected final String fPlotPointName;

	protected AbstractGuidanceBuilder(final GuidancePanel guidancePanel,
			final ScriptDocument document) {
		fGuidancePanel = guidancePanel;
		fDocument = document;
		fPlotPointName = ScriptElementFactory.getPlotPointName(document
				.getI18n());
	}

	protected boolean hasCustomStructureModelFeature() {
		// True when the feature bit tested here is set in the enabled-features mask of the global
		// feature set.
		return (ObriVik.getFeatureSet().getEnabledFeatures() & 0x100000) != 0;
	}

	protected void addTurningPointOutline(final GuidancePart part,
			final int turningPointIndex, final String turningPointName) {
		// The turning point index is mapped through Plot's table here, so an index outside that
		// table fails while the part is being built, not later inside the provider.
		final int stationIndex = Plot.kTurningPointStationIndex[turningPointIndex];
		part.endParagraph();
		part.addText("\n\n" + turningPointName + ": ");
		part.addTextField(new PropertyProvider() {
			public PropertyContainer getPropertyContainer() {
				try {
					// Searches the current container's turning points on every call, so the field
					// follows turning points added or removed after the part was built.
					Iterator<ScriptElement> turningPointEnum = fGuidancePanel
							.getPropertyContainer().getTurningPoints()
							.iterator();
					TurningPoint turningPoint;
					while (turningPointEnum.hasNext()) {
						turningPoint = (TurningPoint) turningPointEnum.next();
						// the first turning point at this station index is used
						if (turningPoint.getStationIndex() == stationIndex) {
							return (PropertyContainer) turningPoint;
						}
					}
					// No turning point at that station gives null.
					return null;
				} catch (Exception e) {
					sLogger.error("Unable to retrieve " //$NON-NLS-1$
							+ "TurningPoint from Plot " //$NON-NLS-1$
							+ fGuidancePanel.getPropertyContainer()
							+ " for station index " + stationIndex + "."//$NON-NLS-1$//$NON-NLS-2$
							, e);
					return null;
				}
			}

			public int getPropertyID() {
				return PropertyIDs.TURNING_POINT_DESCRIPTION;
			}

			public boolean isVisible() {
				return true;
			}
		});
		part.endParagraph();
	}

	/**
	 * Binds the field to the panel's current property container, the plot the guidance refers to.
	 */
	private void addTextField(final GuidancePart part, final String text,
			final int propertyID) {
		part.endParagraph();
		part.addText("\n\n" + text + ": ");
		part.addTextField(new PropertyProvider() {
			public PropertyContainer getPropertyContainer() {
				return fGuidancePanel.getPropertyContainer();
			}

			public int getPropertyID() {
				return propertyID;
			}

			public boolean isVisible() {
				return true;
			}
		});
		part.endParagraph();
	}

	protected void addDocumentPropertyTextField(final GuidancePart part,
			final String text, final int propertyID) {
		addDocumentPropertyTextField(part, text, propertyID, 1);
	}

	/**
	 * Unlike the other helpers, this one adds the label as given, with no leading blank lines or
	 * trailing colon. A lines value above 1 gives a text area of that many rows; 1, 0 or a
	 * negative value gives a single-line field.
	 */
	protected void addDocumentPropertyTextField(final GuidancePart part,
			final String text, final int propertyID, int lines) {
		part.endParagraph();
		part.addText(text);
		PropertyProvider propertyProvider = new PropertyProvider() {
			public PropertyContainer getPropertyContainer() {
				// Reads the panel's document field, not this builder's fDocument.
				return fGuidancePanel.fDocument;
			}

			public int getPropertyID() {
				return propertyID;
			}

			public boolean isVisible() {
				return true;
			}
		};
		if (lines > 1) {
			part.addTextArea(propertyProvider, lines);
		} else {
			part.addTextField(propertyProvider);
		}
		part.endParagraph();
	}

	protected void addOldLiveField(final GuidancePart part, final String text) {
		addTextField(part, text, PropertyIDs.OLD_LIVE_DESCRIPTION);
	}

	protected void addNewLiveField(final GuidancePart part, final String text) {
		addTextField(part, text, PropertyIDs.NEW_LIVE_DESCRIPTION);
	}

	private class MainCharacterPropertyProvider implements PropertyProvider {
		private final int fPropertyID;
		
		/**
		 * The ID is only returned by getPropertyID and named in the error log.
		 */
		MainCharacterPropertyProvider(final int needOrWantPropertyID){
			fPropertyID = needOrWantPropertyID;
		}
		
		public PropertyContainer getPropertyContainer() {
			try {
				ScriptElement mainCharacter = fGuidancePanel.getMainCharacter();
				if(mainCharacter == null){
					// fall back on the panel's property container
					mainCharacter = fGuidancePanel.getPropertyContainer();
				}
				return mainCharacter;
			} catch (Exception e) {
				sLogger.error("Unable to retrieve main character PropertyContainer for " //$NON-NLS-1$
						+ PropertyIDs.getName(fPropertyID)
						+ " from Plot " //$NON-NLS-1$
						+ fGuidancePanel.getPropertyContainer() + "."//$NON-NLS-1$
						, e);
				return null;
			}
		}
		public int getPropertyID() {
			return fPropertyID;
		}
		public boolean isVisible() {
			return true;
		}
	}
	
	protected void addNeedField(final GuidancePart part, final String text) {
		part.endParagraph();
		part.addText("\n\n" + text + ": ");

		part.addTextField(new MainCharacterPropertyProvider(PropertyIDs.CHARACTER_NEED));
		
		part.endParagraph();
	}

	protected void addWantField(final GuidancePart part, final String text) {
		part.endParagraph();
		part.addText("\n\n" + text + ": ");
		
		part.addTextField(new MainCharacterPropertyProvider(PropertyIDs.CHARACTER_WANT));

		part.endParagraph();
	}

	/**
	 * A negative outlinePropertyID gives a plain heading with the label unchanged and no provider.
	 * Otherwise the label gets a colon and the heading is bound to the station's property.
	 * Example: stationNumber 2 reads children.get(2), the third child of the panel's document; a
	 * number past the end is logged and gives null.
	 */
	protected void addStructureHeading(final GuidancePart part, final int expandedPropertyID, final String label, int stationNumber, final int outlinePropertyID) {
		final int stationIndex = stationNumber * 1; 
		GuidancePart.PropertyProvider propertyProvider = null;
		String headingText = label; 
		if(outlinePropertyID >= 0){
			headingText += ":  ";
			propertyProvider = new GuidancePart.PropertyProvider() {
				public PropertyContainer getPropertyContainer() {
					try {
						return fGuidancePanel.fDocument.getChildren().get(stationIndex);
					} catch (Exception e) {
						sLogger.error("Unable to retrieve " //$NON-NLS-1$
								+ "Station for " //$NON-NLS-1$
								+ "from Plot " //$NON-NLS-1$
								+ fGuidancePanel.fDocument + " at index " + stationIndex + ".", e);
						return null;
					}
				}

				public int getPropertyID() {
					return outlinePropertyID;
				}

				public boolean isVisible() {
					return true;
				}
			};
		}
		part.addHeading(headingText, expandedPropertyID, propertyProvider);
	}

	protected void addNewWantField(final GuidancePart part, final String text) {
		part.endParagraph();
		// The label ends in a newline rather than a colon, so the field starts on the next line.
		part.addText("\n\n" + text + "\n");
		part.addTextField(new PropertyProvider() {
			public PropertyContainer getPropertyContainer() {
				return fGuidancePanel.getPropertyContainer();
			}

			public int getPropertyID() {
				return PropertyIDs.NEW_WANT;
			}

			public boolean isVisible() {
				return true;
			}
		});
	}

}
