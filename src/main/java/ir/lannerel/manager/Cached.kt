/*
 * A Room row that holds one string payload under a unique key.
 */
package ir.lannerel.manager

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Cached(@PrimaryKey val key: String, val payload: String)
