/*
 * Builds the property editor panel for a character element. The constructor fills four titled
 * groups (description, profile, dispositions, dramatic properties) with editors, adds a references
 * group and then lays everything out, so all editors must be added before initLayout. Two
 * behaviours depend on the character's gender option: which dramatic-function suggestions are
 * offered, and whether the main-character-type editor is shown. Both treat gender value 1 as
 * female and anything else, including a missing element or property, as male.
 */
package com.obrivik.ui.swt.mainpanels.character;

import static com.obrivik.model.ScriptElementFactory.*;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.StringProperty;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.properties_common.ElementPropertiesView;
import com.obrivik.ui.swt.mainpanels.properties_common.ElementPropertiesViewWithReferences;
import com.obrivik.util.StringSuggestionProvider;

import org.eclipse.swt.widgets.Composite;

public class CharacterView extends ElementPropertiesViewWithReferences
{
	public CharacterView(Composite parent, int style, ScriptDocument document){
		super(parent, style, document.getI18n());
	
			Composite group = getPropertyGroup(fI18n.format(Messages.CHARACTER_PANEL_DESCRIPTION));
			addPropertyEditor(group, document, false);
		
			group = getPropertyGroup(fI18n.format(Messages.CHARACTER_PANEL_PROFIL));
			addPropertyEditor(group, kCharacterFullNamePropertyInfo);
			addPropertyEditor(group, kCharacterAliasNamesPropertyInfo);
			addPropertyEditor(group, kCharacterGenderPropertyInfo);
			addPropertyEditor(group, kCharacterAgePropertyInfo);
			addPropertyEditor(group, kCharacterLookPropertyInfo);
			addPropertyEditor(group, kCharacterRelationshipStatusPropertyInfo);
			addPropertyEditor(group, kCharacterSocialStatusPropertyInfo);
			addPropertyEditor(group, kCharacterRolesPropertyInfo);
			addPropertyEditor(group, kCharacterOccupationPropertyInfo);
			addPropertyEditor(group, kCharacterHobbiesPropertyInfo);
			addPropertyEditor(group, kCharacterSpeakingStylePropertyInfo);
			addPropertyEditor(group, kCharacterBiographyStationsPropertyInfo);
			addPropertyEditor(group, kCharacterLifeDatesPropertyInfo);
			
			group = getPropertyGroup(fI18n.format(Messages.CHARACTER_PANEL_DISPOSITIONS));
			// The third argument is a formatted wiki-link message passed with the editor; the
			// other dispositions and dramatic properties that carry one use the same form.
			addPropertyEditor(group, kCharacterCredoPropertyInfo, fI18n.format(Messages.CHARACTER_PANEL_WIKI_LINK_CREDO));
			addPropertyEditor(group, kCharacterStrengthPropertyInfo);
			addPropertyEditor(group, kCharacterWeaknessesPropertyInfo);
			addPropertyEditor(group, kCharacterTraumaPropertyInfo, fI18n.format(Messages.CHARACTER_PANEL_WIKI_LINK_WOUND));
			addPropertyEditor(group, kCharacterFearPropertyInfo);
			addPropertyEditor(group, kCharacterPecularitesPropertyInfo, fI18n.format(Messages.CHARACTER_PANEL_WIKI_LINK_PECULARITIES)); 
			addPropertyEditor(group, kCharacterSelfPerceptionPropertyInfo);
			addPropertyEditor(group, kCharacterExternalPerceptionPropertyInfo);
			addPropertyEditor(group, kCharacterTrueSelfPropertyInfo);
			
			group = getPropertyGroup(fI18n.format(Messages.CHARACTER_PANEL_DRAMATIC_PROPERTIES));
			addPropertyEditor(group, kCharacterBackstoryPropertyInfo);
			// Suggestions are resolved on each call against the element currently shown, so
			// changing the gender changes the list without rebuilding the editor.
			addPropertyEditor(group, kCharacterDramaticFunctionPropertyInfo, 
				new StringSuggestionProvider(){
				public int getSuggestionCount(){
					return kCharacterDramaticFunctionPropertyInfo.getSuggestionsCount();
				}
				
				public String getSuggestion(int index){
					String suggestionString;
					// Stays -1 when no element is shown or it has no gender property, which falls
					// into the male branch below.
					int optionValue = -1;
					ScriptElement element = getElement();
					if(element != null){
						// gender of the character
						OptionProperty optionProperty = (OptionProperty)element.findProperty(PropertyIDs.CHARACTER_GENDER);
						if(optionProperty != null){
							optionValue = optionProperty.getValue();
						}
					}
					// Example: gender value 1 yields the femaleString of the suggestion at index;
					// 0, 2 or -1 all yield the maleString.
					switch(optionValue){
						case 1:
							suggestionString = kCharacterDramaticFunctionPropertyInfo.getSuggestion(index).femaleString;
							break;
						default: // male is default
							suggestionString = kCharacterDramaticFunctionPropertyInfo.getSuggestion(index).maleString;
							break;
					}
					
					// Formatting through fI18n here matches the formatting in showPropertyEditor,
					// so a chosen suggestion compares equal there.
					return fI18n.format(suggestionString);
				}
			},
			fI18n.format(Messages.CHARACTER_PANEL_WIKI_LINK_DRAMATIC_FUNCTION));
	
			addPropertyEditor(group, kMainCharacterTypePropertyInfo);
			addPropertyEditor(group, kCharacterWantPropertyInfo, fI18n.format(Messages.CHARACTER_PANEL_WIKI_LINK_WANT));
			addPropertyEditor(group, kCharacterMotivationPropertyInfo);
			addPropertyEditor(group, kCharacterTacticsPropertyInfo);
			addPropertyEditor(group, kCharacterNeedPropertyInfo, fI18n.format(Messages.CHARACTER_PANEL_WIKI_LINK_NEED));
			addPropertyEditor(group, kCharacterConflictPropertyInfo, fI18n.format(Messages.CHARACTER_PANEL_WIKI_LINK_CONFLICT));
			addPropertyEditor(group, kCharacterFallPropertyInfo);
			addPropertyEditor(group, kCharacterDevelopmentPropertyInfo, fI18n.format(Messages.CHARACTER_PANEL_WIKI_LINK_CHARACTER_DEVELOPMENT));	
			
			addReferencesGroup(document);
			
			initLayout();
	}

	
	
	
	/**
	 * Only the dramatic function reports true, because it is the one value showPropertyEditor
	 * reads to decide whether the main-character-type editor is visible.
	 */
	protected boolean propertyAffectsPropertyVisibility(int propertyID){
		if(propertyID == PropertyIDs.CHARACTER_DRAMATURGIC_FUNCTION){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Decides visibility for the main-character-type editor itself and defers every other property
	 * ID to the superclass.
	 */
	protected boolean showPropertyEditor(int propertyID, ElementPropertiesView.PropertyContainerResolver resolver){
		if(propertyID == PropertyIDs.MAIN_CHARACTER_TYPE){
			ScriptElement element = getElement();
			// With no element there is no dramatic function to test, so the editor stays hidden.
			if(element == null){
				return false;
			}else{
				StringProperty dramaticFunctionProperty = (StringProperty)element.findProperty(kCharacterDramaticFunctionPropertyInfo.getID());
				int optionValue = -1;
				OptionProperty optionProperty = (OptionProperty)element.findProperty(PropertyIDs.CHARACTER_GENDER);
				if(optionProperty != null){
					optionValue = optionProperty.getValue();
				}
				// shown only when the first suggestion is selected
				switch(optionValue){
					case 1:
							// Visible only if the stored dramatic function equals the formatted
							// first suggestion in the gender's wording. For example, a female
							// character whose value holds the male wording keeps it hidden, and a
							// null value compares false.
							return fI18n.format(kCharacterDramaticFunctionPropertyInfo.getSuggestion(0).femaleString).equals(dramaticFunctionProperty.getValue());
					default: // male is default
							return fI18n.format(kCharacterDramaticFunctionPropertyInfo.getSuggestion(0).maleString).equals(dramaticFunctionProperty.getValue());
				}
			}	
		}else{
			return super.showPropertyEditor(propertyID, resolver);
		}
	}
}
