/*
 * Records one scene's page span and the distinct character names appearing in it.
 */
package com.obrivik.ui.swt.reports;

import java.util.HashSet;

public class SceneInfo
{
	public int	firstPage;
	public int	lastPage;
	
	public final HashSet<String> characters = new HashSet<String>();
	
	public void addCharacter(String characterName)
	{
		if ((characterName == null) || (characterName.length() == 0))
			return;
		
		// Upper-casing merges names that differ only in case; null or empty names were skipped.
		String upcaseName = characterName.toUpperCase();
		characters.add(upcaseName);
	}
}
