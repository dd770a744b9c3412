/*
 * Animates four ParticleLayer bands as white squares on a black SurfaceView. render rebuilds the
 * layers whenever needsLayout is set, which happens at construction and in surfaceChanged. It then
 * advances every layer one step per frame and draws it. surfaceCreated makes the first render
 * call, and each render reposts frameTask on handler 40 ms later while running is true. Each
 * layer's limit is the view width and its lane count is the view height, so positions map to x and
 * lanes map to y.
 */
package app.installer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

public class ParticleView extends SurfaceView implements SurfaceHolder.Callback {
	
	public int layerWidth;
	public int width;
    public int height;
    public int scrollX;

    public boolean running = true;
    public int spawnMode = 1;
    public float density = 1;

    public Runnable frameTask;
    public Handler handler;
    
    public boolean needsLayout = true;
    
    public Canvas canvas;

    public Paint backgroundPaint;
    public Paint particlePaint;
    public Paint textPaint;
    
    public SurfaceHolder holder;

    public ParticleLayer[] layers;
    
    public void render() {
    	
    	// Layout happens once per size change: a Loading frame is shown while the layers are
    	// rebuilt and pre-run.
    	if(needsLayout){
    		needsLayout = false;
            
            layerWidth = width;
            
            try {
            	canvas = holder.lockCanvas();
                if (canvas != null) {
            		canvas.drawRect(0, 0, width, height, backgroundPaint);
            		canvas.drawText("Loading", 5, 75, textPaint);
        		}
            } finally {
                if (canvas != null)
                    holder.unlockCanvasAndPost(canvas);
                canvas = null;
            }
            
            // Faster, larger layers spawn less often. Spawn rates scale with density and must each
            // round to at least 1, which needs density of at least 1/6. height must be positive
            // because it bounds the lane draw.
            layers = new ParticleLayer[] {
                    new ParticleLayer(1f, 1f, Math.round(3f * density), layerWidth, height),
                    new ParticleLayer(2.1f, 1.5f, Math.round(5f * density), layerWidth, height),
                    new ParticleLayer(2.9f, 2.5f, Math.round(7f * density), layerWidth, height),
                    new ParticleLayer(4.f, 15.f, Math.round(40f * density), layerWidth, height)};
            
            // pre-run the simulation so the screen starts filled
            int max_count = width * 2;
            int layer_count = layers.length;

            // With width 480, each layer is advanced 960 times before the first frame is drawn.
            for (int layer_i = 0; layer_i < layer_count; ++layer_i) {
                ParticleLayer layer = layers[layer_i];
                for (int i = 0; i < max_count; ++i)  {
                	layer.advance(spawnMode);
				}
            }
    	}
    	
    	try {
            canvas = holder.lockCanvas();
            if (canvas != null) {
        		canvas.drawRect(0, 0, width, height, backgroundPaint);
        		
        		// scrollX shifts the visible window along the layer, and the squares are drawn
        		// relative to it.
        		int current_x = scrollX;
        		int total_width = width;
        		

	            int layer_count = layers.length;
	
	            for (int layer_i = 0; layer_i < layer_count; ++layer_i) {
	
	                ParticleLayer layer = layers[layer_i];
	
	                layer.advance(spawnMode);
	
	                Canvas c = canvas;
	                Paint p = particlePaint;
	
	
	                ArrayList<ParticleLayer.Particle> particles = layer.particles;
	                float parallax = layer.parallax;
	                
	
	                // Each particle is a square of side parallax, with its left edge at position -
	                // scrollX and its top at its lane.
	                for (ParticleLayer.Particle particle : particles) {
	                    // Skips squares lying wholly outside the window [current_x, current_x + total_width).
	                    if (particle.position + parallax > current_x && particle.position < current_x + total_width) {
	                        float startY = particle.lane;
	
	                        // Example with scrollX 0, width 480 and parallax 2.1: a particle at
	                        // 479 is drawn from x 479 to 481.1, while one at -3 is skipped.
	                        c.drawRect(particle.position - current_x,
	                                startY,
	                                particle.position + parallax - current_x,
	                                startY + parallax,
	                                p);
	                    }
	                }
	            }
            }
        } finally {
            if (canvas != null)
                holder.unlockCanvasAndPost(canvas);
        }

        // Removing any pending frame first keeps at most one frame queued, even when render runs
        // from surfaceCreated while another frame is already scheduled.
        handler.removeCallbacks(frameTask);
        if (running)
            handler.postDelayed(frameTask, 1000 / 25);
    }

	public ParticleView(Context context, int width, int height) {
		super(context);

        this.width = width;
        this.height = height;

        handler = new Handler();

        backgroundPaint = new Paint();
        particlePaint = new Paint();
        textPaint = new Paint();
        
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(0xff000000);
        particlePaint.setStyle(Paint.Style.FILL);
        particlePaint.setColor(0xffffffff);
        particlePaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(0xffffffff);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(16f);
        
        holder = getHolder();
        holder.addCallback(this);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		this.width = width;
        this.height = height;
		// The new size takes effect on the next render, which rebuilds all layers and drops their
		// particles.
		needsLayout = true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		render();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

}
