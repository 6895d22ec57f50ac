/*
 * Keeps a shared list of small particles, each created at a point with a colour and moving every
 * step mostly along +z with a slight random sideways drift, then dropping itself from the list
 * once its timer runs out.
 */
package velravan.alexey.pony3d.GLES;

import app.math.Vector3;

import java.util.ArrayList;
import java.util.Random;

public class MicroSprites {

	Random random = new Random();

    final ArrayList<MicroSprite> allMicrosprites = new ArrayList<MicroSprite>();

    public void step(){
        synchronized (allMicrosprites) {
            // Walks backward so that a sprite removing itself at index i leaves the lower indices,
            // not yet visited, where they are.
            for (int i = allMicrosprites.size() - 1; i >= 0; i--)
                allMicrosprites.get(i).step();
        }
    }

    public class MicroSprite{

        Vector3 position, direction;
        float speed;
        float[] color;
        int lifeTimer;

		public MicroSprite(float x, float y, float z, float[] color){
			this.color = color;
			speed = 0.02f + 0.03f*random.nextFloat();
			position = new Vector3(x,y,z);
			direction = new Vector3(random.nextFloat() - 0.5f, random.nextFloat() - 0.5f, 10f);
			direction.normalize();
			synchronized(allMicrosprites) {
				allMicrosprites.add(this);
			}
		}

        public void step(){
			direction.setZ(direction.getZ()-0.001f);
			direction.normalize();
            direction.scale(speed);
            position.add(direction);
            lifeTimer--;
            if (lifeTimer <= 0) allMicrosprites.remove(this);
        }
    }

}
