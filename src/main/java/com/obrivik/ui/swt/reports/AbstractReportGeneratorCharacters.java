/*
 * Shared state for character reports: per-character statistics keyed by name, and the scene infos
 * of the script. Subclasses call recordCharacterAppearance and recordCharacterWords while scanning
 * text, and getTotalScenes counts the scenes that list a character. changeBaseFont returns true,
 * so copyTextSettings copies the active level's base font.
 */
package com.obrivik.ui.swt.reports;

import com.obrivik.i18n.I18n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

abstract class AbstractReportGeneratorCharacters extends AbstractReportGenerator {

	
	protected final HashMap< String /* character name */, CharacterInfo >
						fCharacterInfos = new HashMap<String,CharacterInfo>();
	protected final List< SceneInfo > fSceneInfos = new ArrayList<SceneInfo>();

	
	
	@Override
	public boolean changeBaseFont()
	{
		return true;
	}


	protected AbstractReportGeneratorCharacters( I18n i18n, String documentTitle )
	{
		super( i18n, documentTitle );
	}
	
	
	
	// ----- Helpers ------------------------------------------------------------------------------
		
	protected final void recordCharacterAppearance( String characterName, int sceneIndex )
	{	
		// A negative index means no scene heading has been seen yet; such appearances are dropped
		// entirely and are not counted as dialog blocks.
		if ( sceneIndex < 0 )
			return;
		
		CharacterInfo characterInfo = fCharacterInfos.get( characterName );
		if ( characterInfo == null ) {
			characterInfo = new CharacterInfo();
			fCharacterInfos.put( characterName, characterInfo );
		}
		characterInfo.dialogBlockCount++;

		characterInfo.speakingScenes.add( sceneIndex );
	}


	protected final void recordCharacterWords( String characterName, int wordCount )
	{	
		CharacterInfo characterInfo = fCharacterInfos.get( characterName );
		if ( characterInfo == null ) {
			characterInfo = new CharacterInfo();
			fCharacterInfos.put( characterName, characterInfo );
		}
		
		characterInfo.wordCount += wordCount;
	}
	
	
	protected final int getTotalScenes( String characterName )
	{
		int total = 0;
		for ( SceneInfo sceneInfo : fSceneInfos ) {
			if ( sceneInfo.characters.contains( characterName ) )
				++total;
		}
		return total;
	}

}
