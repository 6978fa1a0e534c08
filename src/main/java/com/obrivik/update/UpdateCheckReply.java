/*
 * Reply as a JAXB root element holding two lists of UpdateDescription, one for final updates and
 * one for beta updates. The fields themselves are bound: each list is wrapped in its own element
 * with one update child per entry. The getters are marked transient so JAXB does not bind the same
 * data a second time as a property. Getters and setters copy the list, so a caller never holds the
 * stored list itself.
 */
package com.obrivik.update;

import com.obrivik.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class UpdateCheckReply
{
    @XmlElementWrapper(name = "finalUpdates")
    @XmlElement(name = "update")
    private List<UpdateDescription> fFinalUpdates = new ArrayList<>();

    @XmlElementWrapper(name = "betaUpdates")
    @XmlElement(name = "update")
    private List<UpdateDescription> fBetaUpdates = new ArrayList<>();

    public UpdateCheckReply()
    {
    }

    @XmlTransient
    public List<UpdateDescription> getFinalUpdates()
    {
        return new ArrayList<>(fFinalUpdates);
    }

    /**
     * The argument is copied, so later changes to the caller's list don't reach this reply; a null
     * list throws NullPointerException from the ArrayList constructor.
     */
    public void setFinalUpdates(List<UpdateDescription> finalUpdates)
    {
        fFinalUpdates = new ArrayList<>(finalUpdates);
    }

    @XmlTransient
    public List<UpdateDescription> getBetaUpdates()
    {
        return new ArrayList<>(fBetaUpdates);
    }

    public void setBetaUpdates(List<UpdateDescription> betaUpdates)
    {
        fBetaUpdates = new ArrayList<>(betaUpdates);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this) {
            return true;
        } else if ((o == null) || (o.getClass() != getClass())) {
            return false;
        } else {
            UpdateCheckReply that = (UpdateCheckReply)o;
            // List equality is element by element and order-sensitive, so it relies on
            // UpdateDescription.equals.
            return fFinalUpdates.equals(that.fFinalUpdates) && fBetaUpdates.equals(that.fBetaUpdates);
        }
    }

    @Override
    public int hashCode()
    {
        return ObjectUtils.hashCode(fFinalUpdates, fBetaUpdates);
    }

    @Override
    public String toString()
    {
        // Empty lists are left out, so a reply with both lists empty prints as UpdateCheckReply().
        StringBuilder stringBuilder = new StringBuilder("UpdateCheckReply(");
        if (!fFinalUpdates.isEmpty()) {
            stringBuilder.append("final: ").append(fFinalUpdates);
        }
        if (!fBetaUpdates.isEmpty()) {
            // The comma is written only when both lists are present; with only betas the result is
            // UpdateCheckReply(beta: [...]).
            if (!fFinalUpdates.isEmpty()) {
                stringBuilder.append(", ");
            }
            stringBuilder.append("beta: ").append(fBetaUpdates);
        }
        return stringBuilder.append(')').toString();
    }
}
