/*
 * Plans short walking routes on an integer grid, using A* in find and findProgress and a
 * breadth-first search in nearest, which fleeTarget builds on. Both searches stay inside a box
 * around the start and cap the number of cells they visit. Each step goes to one of four
 * horizontal neighbours, either level or one up or down, and the caller's passable predicate
 * judges every step from the current cell. The remaining helpers are per-tick thresholds for
 * following the returned waypoints.
 */
package dev.sandy.cursedchant.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

/** Bounded local route planner for autonomous voice walking. */
public final class SpeechWalkPath {
	private SpeechWalkPath(){}
	public record Cell(int x,int y,int z){
		/**
		 * Manhattan distance over all three axes, used as the A* heuristic.
		 */
		int distance(Cell other){return Math.abs(x-other.x)+Math.abs(y-other.y)+Math.abs(z-other.z);}
	}
	/**
	 * score is cost plus heuristic; cost is also stored so stale queue entries can be recognised.
	 */
	private record Visit(Cell cell,int cost,int score){}

	/** Returns the complete route to the goal, or an empty route if none is found. */
	public static List<Cell> find(Cell start,Cell goal,BiPredicate<Cell,Cell> passable){
		return find(start,goal,passable,false);
	}

	/** Returns a route to the goal, or to the explored cell closest to it when the goal is not reached. */
	public static List<Cell> findProgress(Cell start,Cell goal,BiPredicate<Cell,Cell> passable){
		return find(start,goal,passable,true);
	}

	private static List<Cell> find(Cell start,Cell goal,BiPredicate<Cell,Cell> passable,boolean partial){
		PriorityQueue<Visit> open=new PriorityQueue<>(Comparator.comparingInt(Visit::score).thenComparingInt(Visit::cost));
		Map<Cell,Cell> previous=new HashMap<>();
		Map<Cell,Integer> cost=new HashMap<>();
		cost.put(start,0);
		open.add(new Visit(start,0,start.distance(goal)));
		Cell best=start;
		int visited=0;
		final int[][] offsets={{1,0},{-1,0},{0,1},{0,-1}};
		while(!open.isEmpty()&&visited<512){
			Visit visit=open.remove();
			Cell current=visit.cell();
			// A cheaper path re-adds a cell without removing its older entry, so entries whose
			// cost no longer matches the recorded best are skipped here and not counted toward the
			// 512 budget.
			if(visit.cost()!=cost.get(current))continue;
			visited++;
			if(current.equals(goal))return route(start,goal,previous);
			// Strictly closer only, so among equally close cells the first one explored is kept.
			if(current.distance(goal)<best.distance(goal))best=current;
			for(int[] offset:offsets)for(int vertical:new int[]{0,1,-1}){
				Cell next=new Cell(current.x()+offset[0],current.y()+vertical,current.z()+offset[1]);
				// Search box is 24 cells each way horizontally and 8 vertically from the start.
				if(Math.abs(next.x()-start.x())>24||Math.abs(next.z()-start.z())>24||Math.abs(next.y()-start.y())>8)continue;
				// A level step costs 1 and a step up or down costs 2, matching the 2 it adds to
				// the Manhattan distance, so the heuristic never overestimates.
				int next_cost=visit.cost()+1+Math.abs(vertical);
				if(next_cost>=cost.getOrDefault(next,Integer.MAX_VALUE)||!passable.test(current,next))continue;
				cost.put(next,next_cost);
				previous.put(next,current);
				open.add(new Visit(next,next_cost,next_cost+next.distance(goal)));
			}
		}
		// Reached when the queue empties or 512 cells were expanded; a partial route to best is
		// empty if nothing got closer than the start.
		return partial?route(start,best,previous):List.of();
	}

	private static List<Cell> route(Cell start,Cell end,Map<Cell,Cell> previous){
		ArrayList<Cell> path=new ArrayList<>();
		// Follows previous links backward, so the path excludes start and ends at end; end equal
		// to start gives an empty list.
		for(Cell cell=end;!cell.equals(start);cell=previous.get(cell))path.add(cell);
		Collections.reverse(path);
		return List.copyOf(path);
	}

	/** Breadth-first search for the nearest reachable cell meeting the requested condition. */
	public static Cell nearest(Cell start,int radius,BiPredicate<Cell,Cell> passable,Predicate<Cell> matches){
		// Radius is clamped to 0..12, while vertical reach stays fixed at 4.
		radius=Math.max(0,Math.min(12,radius));
		ArrayDeque<Cell> open=new ArrayDeque<>();
		HashSet<Cell> seen=new HashSet<>();
		open.add(start);
		seen.add(start);
		int visited=0;
		final int[][] offsets={{1,0},{-1,0},{0,1},{0,-1}};
		// Up to 1200 cells are tested, nearest first in step count, and the start is tested first,
		// so a matching start is returned itself.
		while(!open.isEmpty()&&visited++<1200){
			Cell current=open.removeFirst();
			if(matches.test(current))return current;
			for(int[] offset:offsets)for(int vertical:new int[]{0,1,-1}){
				Cell next=new Cell(current.x()+offset[0],current.y()+vertical,current.z()+offset[1]);
				if(Math.abs(next.x()-start.x())>radius||Math.abs(next.z()-start.z())>radius||Math.abs(next.y()-start.y())>4||seen.contains(next))continue;
				if(!passable.test(current,next))continue;
				// Marking cells when queued keeps each in the queue once, though a cell refused
				// from one neighbour can still be reached from another.
				seen.add(next);
				open.addLast(next);
			}
		}
		return null;
	}

	/** Picks a reachable cell farther from the threat, preferring a larger gain in distance. */
	public static Cell fleeTarget(Cell start,Cell threat,BiPredicate<Cell,Cell> passable){
		double distance=horizontalDistance(start,threat);
		// First seeks a 3-block gain within radius 6, then falls back to a 1-block gain within
		// radius 3. From 4 blocks away that means at least 7, then at least 5, and the result may
		// be null.
		Cell cover=nearest(start,6,passable,cell->horizontalDistance(cell,threat)>=distance+3.0);
		return cover!=null?cover:nearest(start,3,passable,cell->horizontalDistance(cell,threat)>=distance+1.0);
	}

	private static double horizontalDistance(Cell a,Cell b){
		return Math.hypot((double)a.x()-b.x(),(double)a.z()-b.z());
	}

	public static boolean reachableRise(double currentY,double nextY){
		// Allows at most one block of rise or drop, with a small tolerance for floating-point
		// error.
		return Double.isFinite(currentY)&&Double.isFinite(nextY)&&Math.abs(nextY-currentY)<=1.00001;
	}

	public static boolean waypointReached(double horizontalDistance,double verticalDelta){
		return horizontalDistance<=0.38&&Math.abs(verticalDelta)<0.35;
	}

	public static double steeringScale(double horizontalDistance,double horizontalSpeed){
		if(horizontalDistance<=0)return 0;
		// Braking length is speed times 4 plus 0.38, at least 0.9: distance 0.45 at speed 0.1
		// gives 0.45/0.9 = 0.5, clamped to 0.2..1.
		double breaking=Math.max(0.9,Math.max(0,horizontalSpeed)*4+0.38);
		return Math.max(0.2,Math.min(1.0,horizontalDistance/breaking));
	}

	public static boolean shouldReplan(long now,long nextPlan,long lastPlan,boolean pathExhausted,boolean stalled,int goalMovement){
		// Nothing replans before nextPlan; after it, an exhausted path, a stall, a goal move of 2
		// or more, or 20 since the last plan triggers one.
		return now>=nextPlan&&(pathExhausted||stalled||goalMovement>=2||now-lastPlan>=20);
	}

	/** Minecraft yaw for a horizontal vector toward +Z. */
	public static float yaw(double deltaX,double deltaZ){
		// A vector along +Z gives 0 and along +X gives -90 degrees.
		return (float)Math.toDegrees(Math.atan2(-deltaX,deltaZ));
	}
}
