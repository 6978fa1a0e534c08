/*
 * Builds the general page of a document's settings: a language field with a link to the app-wide
 * settings, the auto-correct section, and two editable row lists for contributors and document
 * titles. setDocumentSettings binds the document-level property editors to one settings container
 * and listens to its contributor and title lists, so that each insertion or removal in a list adds
 * or removes the row at the same index. The add and remove handlers post create or delete edits
 * through the container's undo notification and return false; the rows themselves change through
 * the list listeners. Each row owns its own property editors, binds them to its element and
 * unbinds them before its controls are disposed.
 */
package com.obrivik.ui.swt.settingspanel;

import com.obrivik.edit.CreateElementEdit;
import com.obrivik.edit.DeleteElementEdit;
import com.obrivik.model.Contributor;
import com.obrivik.model.DocumentTitle;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.property.OptionPropertyEditor;
import com.obrivik.ui.swt.property.PropertyEditor;
import com.obrivik.ui.swt.property.StringPropertyEditor;
import com.obrivik.ui.swt.util.UserExtensibleRowGroup;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.undo.UndoableEditEvent;
import com.obrivik.util.ListListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class GeneralDocumentSettingsView extends AbstractDocumentSettingsView {
	
	/**
	 * Editors for document-level properties, filled by createLanguageSettingsGroup and rebound to
	 * each new container in setDocumentSettings.
	 */
	private final List<PropertyEditor> fDocumentEditors = new ArrayList<PropertyEditor>();
	
	/**
	 * Null until setDocumentSettings supplies a container; the add and remove handlers dereference
	 * it, so they rely on one being set.
	 */
	private DocumentSettingsContainer fDocumentSettings;
	
	/**
	 * The lists and listeners of the current container are kept so that setDocumentSettings can
	 * detach the listeners from exactly these lists before switching.
	 */
	private ScriptElementList fContributors;
	private ListListener<ScriptElement> fContributorsListener;
	private UserExtensibleRowGroup<ContributorRow> fContributorsGroup;
	
	private ScriptElementList fDocumentTitles;
	private ListListener<ScriptElement> fDocumentTitlesListener;
	private UserExtensibleRowGroup<DocumentTitleRow> fDocumentTitlesGroup;
	
	/**
	 * Final and built in the constructor, because createControls already calls into it.
	 */
	private final AutoCorrectSection fAutoCorrectSection;
	
	public GeneralDocumentSettingsView(Composite parent, ScriptDocument doc) {
		super(parent, doc);
		fAutoCorrectSection = new AutoCorrectSection(this, doc);
		// Deferring layout while all controls are created avoids relaying out the page after each
		// one; it is switched back on once the tree is complete.
		setLayoutDeferred(true);
		
		// Two columns, with spacing and margins doubled from GridLayout's defaults, e.g. a default
		// margin of 5 pixels becomes 10.
		GridLayout gl = new GridLayout(2, false);
		gl.horizontalSpacing *= 2;
		gl.verticalSpacing *= 2;
		gl.marginWidth *= 2;
		gl.marginHeight *= 2;
		setLayout(gl);

		createControls(this);
		setLayoutDeferred(false);
		
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				// Clears the rows first, so each row's disposeControls unbinds its own editors
				// while the container is still set.
				fContributorsGroup.removeAllRows();
				for (PropertyEditor editor : fDocumentEditors) {
					editor.setPropertyContainer(null);
				}
				
				fDocumentTitlesGroup.removeAllRows();
				for (PropertyEditor editor : fDocumentEditors) {
					editor.setPropertyContainer(null);
				}
				
				// Passing null also detaches both list listeners, so the container's lists no
				// longer call into disposed widgets.
				setDocumentSettings(null);
			}
		});
	}
	
	/**
	 * The auto-correct section is updated even when the container is unchanged. The identity check
	 * after it stops a second pair of list listeners from being added for the same container.
	 * The list listeners come off the old container's lists first. Passing null clears both row
	 * groups.
	 */
	protected void setDocumentSettings(DocumentSettingsContainer settings) {
		fAutoCorrectSection.setDocumentSettings(settings);
		
		if (settings == fDocumentSettings)
			return;
		
		// Listeners come off the old container's lists here, before the cached list fields are
		// replaced below.
		if (fDocumentSettings != null) {
			fContributors.removeListener(fContributorsListener);
			fDocumentTitles.removeListener(fDocumentTitlesListener);
		}
		
		fDocumentSettings = settings;
		fContributors = settings != null? settings.getContributors() : null;
		fDocumentTitles = settings != null? settings.getDocumentTitles() : null;
		// Rebinds every document-level editor, to null as well when the settings are cleared.
		for (PropertyEditor editor : fDocumentEditors)
			editor.setPropertyContainer(fDocumentSettings);
		
		if (fDocumentSettings != null) {
			// The listeners use the list index as the row index, which holds only while the
			// group's rows mirror the list order; rebuildContributorsGroup sets up that order.
			fContributors.addListener(fContributorsListener = new ListListener<ScriptElement>() {
				@Override
				public void elementRemoved(int index, ScriptElement object) {
					fContributorsGroup.removeRow(index);
				}
				
				@Override
				public void elementAdded(int index, ScriptElement object) {
					// The cast requires the contributors list to hold only Contributor elements;
					// any other type throws ClassCastException here.
					Contributor contributor = (Contributor)object;
					fContributorsGroup.addRow(index, new ContributorRow(contributor));
				}
			});
			
			fDocumentTitles.addListener(fDocumentTitlesListener = new ListListener<ScriptElement>() {
				@Override
				public void elementRemoved(int index, ScriptElement object) {
					fDocumentTitlesGroup.removeRow(index);
				}
				
				@Override
				public void elementAdded(int index, ScriptElement object) {
					DocumentTitle docTitle = (DocumentTitle)object;
					fDocumentTitlesGroup.addRow(index, new DocumentTitleRow(docTitle));
				}
			});
			
			// Rows are rebuilt after the listeners are attached, replacing any rows left over from
			// the previous container.
			rebuildContributorsGroup();
			rebuildDocumentTitlesGroup();
		} else {
			fContributorsGroup.removeAllRows();
			fDocumentTitlesGroup.removeAllRows();
		}
	}
	
	private void createControls(Composite parent) {
		createLanguageSettingsGroup(parent);
		createAutoCorrectSettingsGroup(parent);
		createContributorsGroup(parent);
		createDocumentTitlesGroup(parent);
	}
	
	private void createLanguageSettingsGroup(Composite parent) {
		// Document language
		addControl(parent, ScriptElementFactory.kDocumentLanguagePropertyInfo, fDocumentEditors, null);
		addMoreLanguageSettingsLink(parent);
	}
	
	private void addMoreLanguageSettingsLink(Composite parent) {
		Link link = new Link(parent, SWT.NONE);
		
		// Right-aligned in its cell and set in the small system font.
		GridData gd = new GridData(GridData.END, GridData.CENTER, true, false);
		gd.horizontalSpan = 3;
		link.setLayoutData(gd);
		
		link.setFont(WidgetFactory.getSystemSmallFont());
		
		link.setText(fI18n.format(Messages.GeneralDocumentSettingsView_OpenGlobalLanguageSettings));
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Opens the application settings on the INTERFACE page for the window that shows
				// this document.
				ObriVik.showSettings(AppSettingsPanel.Page.INTERFACE, 
						ObriVik.getWindowForDocument(fDocument));
			}
		});
	}
	
	private void createAutoCorrectSettingsGroup(Composite parent) {
		fAutoCorrectSection.createControls(this, parent);
	}
	
	private void createContributorsGroup(Composite parent) {
		// A nested composite that spans every column of the parent, with zero margins so its edges
		// line up with the controls above it.
		Composite contribParent = new Composite(parent, SWT.NONE);
		
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalSpan = getColumnCount(parent);
		contribParent.setLayoutData(gd);
		
		GridLayout gl = new GridLayout();
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		contribParent.setLayout(gl);
		
		Label l = new Label(contribParent, SWT.NONE);
		l.setText(fI18n.format(Messages.GeneralDocumentSettingsView_Contributors_Label));
		
		// Each contributor row is laid out across four grid columns; the text passed here goes to
		// the rows' remove buttons.
		fContributorsGroup = new UserExtensibleRowGroup<ContributorRow>(contribParent, 4, 
				fI18n.format(Messages.GeneralDocumentSettingsView_Remove_Contributor));
		fContributorsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		fContributorsGroup.createAddButton(contribParent, fI18n.format(Messages.GeneralDocumentSettingsView_Add_Contributor), 
				null).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		fContributorsGroup.setListener(new UserExtensibleRowGroup.Listener<ContributorRow>() {
			@Override
			public boolean addRowRequested() {
				// The new contributor is inserted at fContributors.size(), i.e. appended, so with
				// three contributors it goes to index 3.
				Contributor c = ScriptElementFactory.createContributor(null, fDocument);
				fDocumentSettings.notifyUndoableEditHappened(c, new UndoableEditEvent(
						this, new CreateElementEdit(c, fContributors, fContributors.size(), 
								null, 0)));
				
				// Focus the new name field
				Shell shell =getShell();
				// Focus is moved only when the shell is visible. The code assumes the edit has
				// already added the row through the list listener, so the new row is the last one,
				// e.g. index 3 of 4.
				if (shell != null && shell.isVisible()) {
					List<Control> controls = fContributorsGroup.getRowControls(
							fContributorsGroup.getRowCount() - 1);
					controls.get(1).setFocus();
				}
				// Returning false leaves the group's rows untouched; the row arrives through the
				// elementAdded listener instead.
				return false;
			}
			
			@Override
			public boolean removeRowRequested(int index, ContributorRow row) {
				Contributor contributor = row.getContributor();
				// Posts a delete edit for the row's contributor; the row itself is removed by the
				// elementRemoved listener.
				fDocumentSettings.notifyUndoableEditHappened(
						contributor, 
						new UndoableEditEvent(this, new DeleteElementEdit(contributor, null)));
				return false;
			}
			
			@Override
			public void rowAdded(int index, ContributorRow row) {
				// Relays out the whole view so the page grows or shrinks with the number of rows.
				layout();
			}
			
			@Override
			public void rowRemoved(ContributorRow row) {
				layout();
			}
		});
	}
	
	private void createDocumentTitlesGroup(Composite parent) {
		Composite docTitlesParent = new Composite(parent, SWT.NONE);
		
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalSpan = getColumnCount(parent);
		docTitlesParent.setLayoutData(gd);
		
		GridLayout gl = new GridLayout();
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		docTitlesParent.setLayout(gl);
		
		Label l = new Label(docTitlesParent, SWT.NONE);
		l.setText(fI18n.format(Messages.GeneralDocumentSettingsView_DocumentTitles_Label));
		
		// Two columns per title row, matching the name field and type combo that each
		// DocumentTitleRow creates.
		fDocumentTitlesGroup = new UserExtensibleRowGroup<DocumentTitleRow>(docTitlesParent, 2, 
				fI18n.format(Messages.GeneralDocumentSettingsView_Remove_DocumentTitle));
		fDocumentTitlesGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		fDocumentTitlesGroup.createAddButton(docTitlesParent, fI18n.format(Messages.GeneralDocumentSettingsView_Add_DocumentTitle), 
				null).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		fDocumentTitlesGroup.setListener(new UserExtensibleRowGroup.Listener<DocumentTitleRow>() {
			@Override
			public boolean addRowRequested() {
				DocumentTitle docTitle = ScriptElementFactory.createDocumentTitle(null, fDocument);
				// 296 is the title type property; new titles never get the main title type (0)
				docTitle.setValue(null, PropertyIDs.DOCUMENT_TITLE_TYPE, DocumentTitle.kTypeSub);
				
				// Appended at the end of the titles list, as for contributors, so the focus step
				// below can take the last row.
				fDocumentSettings.notifyUndoableEditHappened(docTitle, new UndoableEditEvent(
						this, new CreateElementEdit(docTitle, fDocumentTitles, fDocumentTitles.size(), 
								null, 0)));
				
				// Focus the new type field
				Shell shell =getShell();
				if (shell != null && shell.isVisible()) {
					List<Control> controls = fDocumentTitlesGroup.getRowControls(
							fDocumentTitlesGroup.getRowCount() - 1);
					controls.get(1).setFocus();
				}
				return false;
			}
			
			@Override
			public boolean removeRowRequested(int index, DocumentTitleRow row) {
				DocumentTitle docTitle = row.getDocumentTitle();
				// Posts the delete edit and returns false; the row goes away through the
				// elementRemoved listener.
				fDocumentSettings.notifyUndoableEditHappened(
						docTitle, 
						new UndoableEditEvent(this, new DeleteElementEdit(docTitle, null)));
				return false;
			}
			
			@Override
			public void rowAdded(int index, DocumentTitleRow row) {
				layout();
			}
			
			@Override
			public void rowRemoved(DocumentTitleRow row) {
				layout();
			}
		});
	}
	
	private void rebuildContributorsGroup() {
		// Clears the group, then appends one row per element in list order, so that row i matches
		// list element i, as the listeners' indexes require.
		fContributorsGroup.removeAllRows();
		for (ScriptElement e : fContributors) {
			Contributor c = (Contributor)e;
			fContributorsGroup.addRow(new ContributorRow(c));
		}
	}
	
	private void rebuildDocumentTitlesGroup() {
		fDocumentTitlesGroup.removeAllRows();
		for (ScriptElement e : fDocumentTitles) {
			DocumentTitle docTitle = (DocumentTitle)e;
			fDocumentTitlesGroup.addRow(new DocumentTitleRow(docTitle));
			// The main title can't be removed
			if (docTitle.getValue(PropertyIDs.DOCUMENT_TITLE_TYPE, -1) == 0) {
				// The row just appended is always the last one, so its index is getRowCount() - 1.
				int idx = fDocumentTitlesGroup.getRowCount() - 1;
				fDocumentTitlesGroup.getRowRemoveButton(idx).setEnabled(false);
			}
		}
	}
	
	/**
	 * One contributor's row: name field, role label and role combo, each bound to that
	 * contributor.
	 */
	private class ContributorRow implements UserExtensibleRowGroup.Row {
		
		private final Contributor fContributor;
		
		private final List<PropertyEditor> fContributorEditors;
		
		public ContributorRow(Contributor contributor) {
			fContributor = contributor;
			fContributorEditors = new ArrayList<PropertyEditor>();
		}
		
		@Override
		public void createControls(Composite parent) {
			// Name
			addControl(parent, ScriptElementFactory.kNamePropertyInfo, fContributorEditors, null, 2);
			
			// Role
			OptionPropertyInfo opInfo = ScriptElementFactory.kContributorRolePropertyInfo;
			// Role label, then a non-growing combo one column wide.
			GeneralDocumentSettingsView.this.addLabelForPropertyInfo(parent, opInfo, null);
			
			GridData gd = new GridData(SWT.FILL, GridData.CENTER, false, false);
			OptionPropertyEditor propEditor = GeneralDocumentSettingsView.this.addComboField(parent, gd, opInfo, null, 1);
			fContributorEditors.add(propEditor);
			
			// All editors are bound only after every control in the row exists.
			for (PropertyEditor editor : fContributorEditors) {
				editor.setPropertyContainer(fContributor);
			}
		}
		
		public Contributor getContributor() {
			return fContributor;
		}

		@Override
		public void disposeControls(List<Control> controls) {
			// Editors are unbound from the contributor before the row's controls are disposed.
			for (PropertyEditor editor : fContributorEditors) {
				editor.setPropertyContainer(null);
			}
			
			for (Control control : controls) {
				control.dispose();
			}
		}
	}
	
	private class DocumentTitleRow implements UserExtensibleRowGroup.Row {
		
		private final DocumentTitle fDocumentTitle;
		
		private final List<PropertyEditor> fDocumentTitleEditors;
		
		public DocumentTitleRow(DocumentTitle docTitle) {
			fDocumentTitle = docTitle;
			fDocumentTitleEditors = new ArrayList<PropertyEditor>();
		}

		@Override
		public void createControls(Composite parent) {
			// Name, grows horizontally
			GridData gd = new GridData(SWT.FILL, GridData.CENTER, true, false);
			// The name field is the only control that takes extra horizontal space.
			StringPropertyEditor propEditor = addTextField(parent, gd, ScriptElementFactory.kNamePropertyInfo, null, 1);
			fDocumentTitleEditors.add(propEditor);
			
			// Type
			OptionPropertyInfo opInfo = ScriptElementFactory.kDocumentTitleTypePropertyInfo;
			GridData gd2 = new GridData(SWT.FILL, GridData.CENTER, false, false);
			OptionPropertyEditor propEditor2 = addComboField(parent, gd2, opInfo, null, 1);
			fDocumentTitleEditors.add(propEditor2);
			// The main title's combo is disabled; every other title's combo is restricted to the
			// non-main options.
			if (fDocumentTitle.getValue(opInfo) == DocumentTitle.kTypeMain) {
				// The main title's type can't be changed, and no other title
				//   may become the main title.
				propEditor2.setEnabled(false);
			} else {
				// Collects every option value, then drops the main type; e.g. the options main,
				// sub and one more give a combo offering only sub and that one.
				Set allowed = new HashSet();
				int countAllowed = opInfo.countOptions();
				for (int idx = 0; idx < countAllowed; idx++)
					allowed.add(opInfo.getOptionValue(idx));
				allowed.remove(DocumentTitle.kTypeMain);
				propEditor2.setAllowedOptionValues(allowed);
			}
			
			// Binds both editors to this title once both exist.
			for (PropertyEditor editor : fDocumentTitleEditors) {
				editor.setPropertyContainer(fDocumentTitle);
			}
		}
		
		public DocumentTitle getDocumentTitle() {
			return fDocumentTitle;
		}

		@Override
		public void disposeControls(List<Control> controls) {
			// Unbinds the editors before disposing the controls, in the same order as
			// ContributorRow.
			for (PropertyEditor editor : fDocumentTitleEditors) {
				editor.setPropertyContainer(null);
			}
			
			for (Control control : controls) {
				control.dispose();
			}
		}
	}
}
