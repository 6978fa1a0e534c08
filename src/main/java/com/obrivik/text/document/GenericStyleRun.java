/*
 * Pairs a non-null style with a positive length, with value equality, hashing and a "(length:
 * style)" text form; there are no setters.
 */
package com.obrivik.text.document;

public class GenericStyleRun<Style> {
   
   
   
   private Style fStyle;
   private int fLength;
   
   public GenericStyleRun(Style style, int length) {
      // Zero or negative lengths and null styles are rejected, so every run covers at least one
      // unit.
      if (length <= 0 || style == null) {
         throw new IllegalArgumentException("length: " + length + ", style: " + style);
      }
      fStyle = style;
      fLength = length;
   }
   
   public Style getStyle() {
      return fStyle;
   }
   
   public int getLength() {
      return fLength;
   }
   
   @Override
   public boolean equals(Object object) {
      if (object == this) {
         return true;
      }
      if ((object == null) || (object.getClass() != getClass())) {
         return false;
      }
      // The getClass check already ensures the same runtime class; generic types are erased, so
      // styles are compared with equals.
      GenericStyleRun rhs = (GenericStyleRun)object;
      return (fLength == rhs.fLength) && (fStyle.equals(rhs.fStyle));
   }
   
   @Override
   public int hashCode() {
      // Example: length 3 and style hash 100 give 133.
      return fLength * 11 + fStyle.hashCode();
   }
   
   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder("(");
      builder.append(fLength);
      builder.append(": ");
      builder.append(fStyle);
      builder.append(')');
      return builder.toString();
   }
   
}
