package com.obravia.android.core.data.orm.base;

import org.jetbrains.annotations.NotNull;

/**
 * Class has to implement this interface to be able to store it into database.
 * 
 * @see BaseRepository
 * @see BaseSQLiteHelper
 */
public interface BaseEntity {
	/**
	 * Get id of entity.
	 * @return identification of this entity.
	 */

	@NotNull
	public String getId();
}
