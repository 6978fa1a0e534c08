package com.obrivik.importers.finaldraftproxies;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * One paragraph of the script, the title page, a header, a footer, a summary or a script note.
 * Its children (text runs, labels, notes, dual dialogue, tab stops, scene properties) keep their
 * document order in one list. Indents and spacing are Float, so missing attributes read as null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParagraphType", propOrder = {
    "children"
})
public class ParagraphType {

    @XmlElements({
        @XmlElement(name = "Text", type = ParagraphType.Text.class),
        @XmlElement(name = "DynamicLabel", type = DynamicLabelType.class),
        @XmlElement(name = "ScriptNote", type = ScriptNoteType.class),
        @XmlElement(name = "DualDialogue", type = DualDialogueType.class),
        @XmlElement(name = "Tabstops", type = TabstopsType.class),
        @XmlElement(name = "SceneProperties", type = ScenePropertiesType.class)
    })
    protected List<Object> children;
    @XmlAttribute(name = "Alignment")
    protected String alignment;
    @XmlAttribute(name = "FirstIndent")
    protected Float firstIndent;
    @XmlAttribute(name = "Leading")
    protected String leading;
    @XmlAttribute(name = "LeftIndent")
    protected Float leftIndent;
    @XmlAttribute(name = "Number")
    protected String number;
    @XmlAttribute(name = "RightIndent")
    protected Float rightIndent;
    @XmlAttribute(name = "SpaceBefore")
    protected Float spaceBefore;
    @XmlAttribute(name = "Spacing")
    protected Float spacing;
    @XmlAttribute(name = "StartsNewPage")
    protected String startsNewPage;
    @XmlAttribute(name = "Type")
    protected String type;

    /**
     * Returns the live list of children; it is created empty on first call.
     */
    public List<Object> getChildren() {
        if (children == null) {
            children = new ArrayList<Object>();
        }
        return this.children;
    }

    public String getAlignment() {
        return alignment;
    }

    public void setAlignment(String value) {
        this.alignment = value;
    }

    public Float getFirstIndent() {
        return firstIndent;
    }

    public void setFirstIndent(Float value) {
        this.firstIndent = value;
    }

    public String getLeading() {
        return leading;
    }

    public void setLeading(String value) {
        this.leading = value;
    }

    public Float getLeftIndent() {
        return leftIndent;
    }

    public void setLeftIndent(Float value) {
        this.leftIndent = value;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String value) {
        this.number = value;
    }

    public Float getRightIndent() {
        return rightIndent;
    }

    public void setRightIndent(Float value) {
        this.rightIndent = value;
    }

    public Float getSpaceBefore() {
        return spaceBefore;
    }

    public void setSpaceBefore(Float value) {
        this.spaceBefore = value;
    }

    public Float getSpacing() {
        return spacing;
    }

    public void setSpacing(Float value) {
        this.spacing = value;
    }

    public String getStartsNewPage() {
        return startsNewPage;
    }

    public void setStartsNewPage(String value) {
        this.startsNewPage = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }


    /**
     * A run of text with one character format. Unset attributes read as null.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Text extends TextType {
    }

}
