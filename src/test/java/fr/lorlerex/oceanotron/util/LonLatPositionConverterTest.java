/*
 * Checks longitude conversion between the -180..180 and 0..360 conventions, and that a position
 * built from a 0..360 longitude keeps it in -180..180. It also checks that
 * SpatioTemporalCriteriaParser applies longitude bounds, including boxes across the antimeridian,
 * and that the pressure vertical CRS is told from depth by its axis name.
 */
package fr.lorlerex.oceanotron.util;

import static fr.lorlerex.oceanotron.valueObject.query.Operator.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.Operator;

import java.util.Arrays;

import org.geotoolkit.referencing.crs.DefaultVerticalCRS;
import org.junit.Test;

public class LonLatPositionConverterTest {

    @Test
    public void longitudesMoveBetweenConventions() {
        // convertTo180 moves values out of range by 360: 190 gives 190 - 360 = -170, and -190
        // gives 170.
        assertEquals(-170d, LonLatPositionConverter.convertTo180(190d), 1e-9);
        assertEquals(170d, LonLatPositionConverter.convertTo180(-190d), 1e-9);
        assertEquals(-10d, LonLatPositionConverter.convertTo180(350d), 1e-9);
        // Both ends, 180 and -180, come back exactly as given, with zero tolerance.
        assertEquals(180d, LonLatPositionConverter.convertTo180(180d), 0);
        assertEquals(-180d, LonLatPositionConverter.convertTo180(-180d), 0);
        assertEquals(350d, LonLatPositionConverter.convertTo360(-10d), 1e-9);
        assertEquals(180d, LonLatPositionConverter.convertTo360(-180d), 1e-9);
        assertEquals(10d, LonLatPositionConverter.convertTo360(370d), 1e-9);
        // 360 stays 360 rather than wrapping to 0, while 370 wraps to 10.
        assertEquals(360d, LonLatPositionConverter.convertTo360(360d), 0);
        assertTrue(LonLatPositionConverter.convertTo180(Double.NaN).isNaN());
        // convertTo360 takes and returns a boxed value, so null passes through as null.
        assertNull(LonLatPositionConverter.convertTo360(null));
    }

    @Test
    public void positionIsLonLatWithLongitudeIn180() {
        // The 350 longitude is held as 350 - 360 = -10.
        LonLatPositionImpl position = new LonLatPositionImpl(350, 40);
        assertEquals(-10d, position.getLongitude(), 1e-9);
        assertArrayEquals(new double[] {-10, 40}, position.getCoordinate(), 1e-9);
        // Equality holds because both positions hold -10.
        assertEquals(new LonLatPositionImpl(-10, 40), position);
    }

    /**
     * Puts the lower bound on feature.x and the upper bound on feature.record.x.value, so both
     * name forms count as longitude. The extra latitude bound feature.y > 80 does not affect
     * evaluate, which is given a longitude.
     */
    private static SpatioTemporalCriteriaParser parser(Operator lowerOperator, double lower, Operator upperOperator, double upper) {
        return new SpatioTemporalCriteriaParser(Arrays.asList(new CriteriaSetVO("AND", "feature.x", lowerOperator, lower),
                new CriteriaSetVO("AND", "feature.record.x.value", upperOperator, upper),
                new CriteriaSetVO("AND", "feature.y", GREATER, 80d)));
    }

    @Test
    public void longitudeCriteriaAcceptBoxesAcrossTheAntimeridian() {
        SpatioTemporalCriteriaParser box = parser(GREATER_EQUAL, -10, LESS_EQUAL, 10);
        assertTrue(box.evaluate(5d));
        // 350 is -10 in the -180..180 convention, so it lies inside -10..10.
        assertTrue(box.evaluate(350d));
        assertFalse(box.evaluate(20d));
        assertFalse(box.evaluate(Double.NaN));

        // The range 170..190 crosses the antimeridian: 190 is -170, and the upper bound is strict.
        SpatioTemporalCriteriaParser across = parser(GREATER_EQUAL, 170, LESS, 190);
        assertTrue(across.evaluate(175d));
        // -175 is 185, inside the range; -170 is 190, which the strict upper bound rejects.
        assertTrue(across.evaluate(-175d));
        assertTrue(across.evaluate(185d));
        assertFalse(across.evaluate(0d));
        assertFalse(across.evaluate(-170d));

        // With only a latitude criterion, any longitude passes.
        assertTrue(new SpatioTemporalCriteriaParser(Arrays.asList(new CriteriaSetVO("AND", "feature.y", LESS, 0d))).evaluate(123d));
    }

    @Test
    public void pressureCrsIsKnownByItsAxisName() {
        // The casts throw ClassCastException if either CRS is not a DefaultVerticalCRS.
        DefaultVerticalCRS pressure = (DefaultVerticalCRS) OceanotronCRS.VERTICAL_PRES();
        DefaultVerticalCRS depth = (DefaultVerticalCRS) OceanotronCRS.VERTICAL_DEPTH();
        assertEquals(OceanotronCRS.VERTICAL_PRES_AXIS_NAME(), pressure.getCoordinateSystem().getAxis(0).getName().toString());
        assertFalse(OceanotronCRS.VERTICAL_PRES_AXIS_NAME().equals(depth.getCoordinateSystem().getAxis(0).getName().toString()));
        assertEquals("m", depth.getCoordinateSystem().getAxis(0).getUnit().toString());
    }
}
