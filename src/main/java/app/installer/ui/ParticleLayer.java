/*
 * Simulates one band of particles that travel along a line from 0 to limit, each on a lane chosen
 * at random. Every advance call may spawn one particle, then moves each live particle by speed in
 * its direction. Particles that leave the range go to the recycled list and are reused before new
 * ones are made, so the pool grows only when no recycled particle is waiting.
 */
package app.installer.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class ParticleLayer {

    public static class Particle {
        public float lane;
        public float position;
        public int direction;

        public Particle(float position, float lane, int direction) {
            this.position = position;
            this.lane = lane;
            this.direction = direction;
        }
    }

    public final ArrayList<Particle> particles;
    public final ArrayList<Particle> recycled;
    
    public float parallax;
    public float speed;
    public int spawnRate;
    public int limit;
    public int laneCount;
    public Random random = new Random();

    public ParticleLayer(float parallax, float speed, int spawn_rate, int limit, int lane_count) {
        this.parallax = parallax;
        this.speed = speed;
        this.spawnRate = spawn_rate;
        this.limit = limit;
        this.laneCount = lane_count;

        particles = new ArrayList<Particle>();
        recycled = new ArrayList<Particle>();
    }

    public void advance(int directionMode) {

        // There is one spawn chance in spawnRate per step; spawnRate must be at least 1 or nextInt
        // throws. A reused particle keeps its old direction and the position it was given when
        // recycled.
        if (random.nextInt(spawnRate) == 0) {
            int size = recycled.size();
            if (size > 0) {
                Particle p = recycled.remove(size - 1);
                particles.add(p);
            } else {
                float pos = -1;
                int lane = 0;
                // Mode 2 picks direction 0 or 1 at random; modes 0 and 1 are used as the direction
                // itself.
                int dir = directionMode == 2 ? random.nextInt(2) : directionMode;

                particles.add(new Particle(pos, lane, dir));
            }
        }

        int lc = laneCount;
        int ls = limit;

        ArrayList<Particle> p = particles;
        ArrayList<Particle> r = recycled;

        synchronized (p) {
            Iterator<Particle> it = p.iterator();


            while (it.hasNext()) {
                Particle particle = it.next();
            	
                switch (particle.direction) {
                    case 0:
                        // Direction 0 moves down. A new direction-0 particle starts at -1, so it
                        // is recycled at once with position limit + 1. When reused it enters above
                        // limit, is clamped to limit and gets a lane.
                        if (particle.position < 0) {
                            particle.position = ls + 1;
                            r.add(particle);
                            it.remove();
                            continue;
                        } else if (particle.position > ls) {
                            particle.position = ls;
                            // Lanes range from 0 to lc - 1. lc must be positive.
                            particle.lane = random.nextInt(lc);
                        }
                        break;
                    case 1:
                        if (particle.position > ls) {
                            particle.position = -1;
                            r.add(particle);
                            it.remove();
                            continue;
                        } else if (particle.position < 0) {
                            particle.position = 0;
                            particle.lane = random.nextInt(lc);
                        }
                        break;
                }
                
                float inc = 0;
                switch ( particle.direction) {
                case 0:
                    inc = particle.position - speed;
                    break;
                case 1:
                	inc = particle.position + speed;
               
                    break;
                // Any other direction leaves the particle where it is.
                default:
                    continue;
                }
                particle.position = inc;

            }


        }
    }
}
