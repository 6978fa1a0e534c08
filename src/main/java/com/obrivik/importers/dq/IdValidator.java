/*
 * Callback that maps a UUID to the UUID the caller should use.
 */
package com.obrivik.importers.dq;

import java.util.UUID;

public interface IdValidator {

	UUID validateId(UUID aId);

}
