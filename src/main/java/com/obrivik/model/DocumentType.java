package com.obrivik.model;

/**
 * Helper class for mapping document types to and from option values of the document type property.
 */
public enum DocumentType {
    MOVIE, NOVEL;

    /**
     * Return the value representing the document type in property 'Document Type'.
     *
     * @param type Document type to be translated to a property value.
     * @return Value representing the document type in property 'Document Type'.
     * @throws IllegalArgumentException Occurs when no type is provided or no translation known.
     */
    public static int getPropertyValueFor(DocumentType type) {
        if (type == null) {
            throw new IllegalArgumentException("DocumentType may not be null");
        }

        // The throw after this switch is reached only if a constant gets no case. getTypeFor must
        // remain the inverse: MOVIE is 0, NOVEL is 1.
        switch (type) {
            case MOVIE:
                return 0;
            case NOVEL:
                return 1;
        }
        throw new IllegalArgumentException(
              "Property value mapping needed for DocumentType '" + type.name() + "'");
    }

    /**
     * Return the enumerated type associated with a value of the document type property.
     *
     * @param propertyValue Value of the document type property.
     * @return Document type associated with the property value or {@link DocumentType#MOVIE} when the
     * passed value is either 0 or unknown.
     */
    public static DocumentType getTypeFor(int propertyValue) {
        DocumentType documentType;

        // default sits before case 0 and falls into it, so unknown values such as 7 or -1 give
        // MOVIE.
        switch (propertyValue) {
            case 1:
                documentType = NOVEL;
                break;
            default:
            case 0:
                documentType = MOVIE;
        }
        return documentType;
    }
}
