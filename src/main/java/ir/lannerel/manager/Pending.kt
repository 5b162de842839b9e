package ir.lannerel.manager

import androidx.room.Entity
import androidx.room.PrimaryKey

// اقدام معلق در صف فرستادن به سرور، به تفکیک مالک
@Entity(tableName = "pending")
data class Pending(
    @PrimaryKey val id: String,
    val owner: String,
    val payload: String,
    val error: String = ""
)
