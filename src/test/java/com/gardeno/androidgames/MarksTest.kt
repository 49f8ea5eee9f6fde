/*
 * Draws each CATALOG entry's mark into a 44×44 bitmap at density 1 and checks two things: the
 * pixels contain the entry's icon colour, and no two entries produce identical images. draw reads
 * the bitmap back as ARGB ints, so whole images compare by list equality.
 */
package com.gardeno.androidgames

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Each home row's mark, drawn as HomeScreen draws it: into a 44-unit square in the row's colour. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MarksTest {
    private fun draw(poc: Poc): List<Int> {
        val bitmap = ImageBitmap(44, 44)
        // CanvasDrawScope gives the mark a draw scope over the bitmap without composing any UI.
        CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(bitmap), Size(44f, 44f)) {
            poc.mark(this, poc.icon)
        }
        return IntArray(44 * 44).also { bitmap.readPixels(it) }.toList()
    }

    @Test
    fun everyGameDrawsAMarkOfItsOwnInItsColour() {
        val marks = CATALOG.associate { it.id to draw(it) }
        for (poc in CATALOG) assertTrue(poc.id, poc.icon.toArgb() in marks.getValue(poc.id))
        // A set as large as the catalog means every mark's pixel list differs from every other.
        assertEquals(CATALOG.size, marks.values.toSet().size)
    }
}
