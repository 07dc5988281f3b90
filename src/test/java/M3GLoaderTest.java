import java.io.IOException;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;

import org.junit.Assert;
import org.junit.Test;

/** The M3G stand-in: loading the placeholder models, and the transform math the race uses. */
public class M3GLoaderTest {

    @Test
    public void carModelIsAGroupWithATexturedBodyAndParts() throws IOException {
        Object3D[] roots = Loader.load("/car.m3g");
        Assert.assertEquals(1, roots.length);
        Assert.assertTrue(roots[0] instanceof Group);
        assertTexturedMesh(roots[0].find(3000));
        for (int id = 2000; id <= 2011; id++) {
            assertTexturedMesh(roots[0].find(id));
        }

        Group copy = (Group) roots[0].duplicate();
        Mesh copiedBody = (Mesh) copy.find(3000);
        Assert.assertNotSame(roots[0].find(3000), copiedBody);
        copiedBody.setRenderingEnable(false);
        Assert.assertTrue(((Mesh) roots[0].find(3000)).isRenderingEnabled());
    }

    private static void assertTexturedMesh(Object3D o) {
        Assert.assertTrue(o instanceof Mesh);
        Mesh mesh = (Mesh) o;
        for (int i = 0; i < mesh.getSubmeshCount(); i++) {
            Assert.assertNotNull(mesh.getAppearance(i).getTexture(0));
        }
    }

    @Test(expected = IOException.class)
    public void missingResourceThrowsIOException() throws IOException {
        Loader.load("/no_such_model.m3g");
    }

    @Test
    public void damagedSectionIsRefusedByItsChecksum() throws IOException {
        // car.m3g with one byte of its last object changed, before the section checksum
        try {
            Loader.load("/damaged_car.m3g");
            Assert.fail("damaged data was loaded");
        } catch (IOException e) {
            Assert.assertTrue(e.getMessage(), e.getMessage().indexOf("checksum") >= 0);
        }
    }

    @Test
    public void transformBetweenTwoCarsMapsAPointIntoTheOtherCar() {
        Group world = new Group();
        Group carA = new Group();
        Group carB = new Group();
        Group partOfA = new Group();
        world.addChild(carA);
        world.addChild(carB);
        carA.addChild(partOfA);
        carA.setTranslation(10, 0, 0);
        carA.setOrientation(90, 0, 1, 0);
        partOfA.setTranslation(1, 0, 0);
        carB.setTranslation(0, 0, 5);
        carB.postRotate(180, 0, 1, 0);

        // (1, 0, 0) in partOfA is (2, 0, 0) in carA, (10, 0, -2) in the world, (-10, 0, 7) in carB.
        Transform t = new Transform();
        Assert.assertTrue(partOfA.getTransformTo(carB, t));
        float[] p = { 1, 0, 0, 1 };
        t.transform(p);
        assertPoint(p, -10, 0, 7);

        // And back: the inverse of carB's composite transform takes the point from world to carB.
        carB.getCompositeTransform(t);
        t.invert();
        float[] q = { 10, 0, -2, 1 };
        t.transform(q);
        assertPoint(q, -10, 0, 7);

        Assert.assertFalse(carA.getTransformTo(new Group(), t));
    }

    private static void assertPoint(float[] p, float x, float y, float z) {
        Assert.assertEquals(x, p[0], 1e-4f);
        Assert.assertEquals(y, p[1], 1e-4f);
        Assert.assertEquals(z, p[2], 1e-4f);
        Assert.assertEquals(1, p[3], 1e-6f);
    }
}
