package com.obrivik.util;

import com.obrivik.i18n.I18n;
import com.obrivik.undo.CompoundEdit;

public class NamedCompoundEdit extends CompoundEdit
	{
	private static final long serialVersionUID = 1L;
	
	private String fName;
	
	/**
	 * NamedCompoundEdit constructor.
	 * @param name The edit's name.
	 */
	public NamedCompoundEdit(I18n i18n, String name)
		{
		super(i18n);
		
		// A null name is stored as empty, making undo and redo names fall back to the plain base
		// text.
		fName = (name != null ? name : "");
		}
	
	@Override
	public String getPresentationName()
		{
		return fName;
		}
	
	@Override
	public String getRedoPresentationName()
		{
		return constructUndoRedoName(fI18n.format(Messages.NAMED_EDIT_REDO));
		}

	@Override
	public String getUndoPresentationName()
		{
		return constructUndoRedoName(fI18n.format(Messages.NAMED_EDIT_UNDO));
		}


	private String constructUndoRedoName(final String baseName)
		{
		if(fName.length() == 0)
			return baseName;
		
		// replace treats the replacement text literally, so names containing $ and \ are
		// inserted verbatim.
		return fI18n.format(Messages.NAMED_EDIT_COMPOSITION).replace("%BaseName%", baseName).replace("%EditName%", fName);
		}
	}
