package fsc.qdrude.analysis

import fsc.qdrude.trajectory.Sample
import fsc.qdrude.trajectory.Molecule
import fsc.qdrude.geometry.Box
import fsc.qdrude.geometry.Vector

import fsc.tools.RunningAverage
import fsc.tools.printToFile

import java.io.File

// Calculate the 2D potential of mean force between water molecules
class PMF(rmin: Double, rmax: Double, dR: Double, 
          dBeta: Double, zmin: Double, zmax: Double,
          box: Box) extends SampleProcessor
{
    /**
     * floor drops any partial last bin: rmax-rmin = 1.05 with dR = 0.1 gives 10 bins.
     */
    val nRBins = math.floor((rmax-rmin)/dR).toInt
    /**
     * acos gives beta in [0, pi]; beta exactly pi lands in bin nBetaBins and is dropped by the
     * range check.
     */
    val nBetaBins = math.floor(math.Pi/dBeta).toInt
    
    val countsBulkAverage = Array.fill(nRBins,nBetaBins)(new RunningAverage)
    val countsSurfaceAverage = Array.fill(nRBins,nBetaBins)(new RunningAverage)
    
    val nBulkAverage = new RunningAverage
    val nSurfaceAverage = new RunningAverage
    /**
     * The bulk slab |z| < zmin is 2*zmin thick; the surface is two layers of zmax-zmin each.
     */
    val bulkVolume = 2*zmin*box.lx*box.ly
    val surfaceVolume = 2*(zmax-zmin)*box.lx*box.ly
    
    override def addSample(sample: Sample)
    {
        var nSurface = 0
        var nBulk = 0
        
        val countsBulk = Array.fill(nRBins,nBetaBins)(0.0)
        val countsSurface = Array.fill(nRBins,nBetaBins)(0.0)
        for (centreMolecule <- sample.molecules)
        {
            val possibleNeighbours = sample.molecules
            val atSurface = isAtSurface(centreMolecule)
            // Molecules classed 2 add to neither count and are never centres, but still serve as
            // neighbours.
            if (atSurface==1) {nSurface+=1}
            else if (atSurface==0) {nBulk+=1}
            for (otherMolecule <- possibleNeighbours)
            {
                // A molecule paired with itself would give R = 0 and a NaN beta.
                if (otherMolecule != centreMolecule)
                {
                    if (atSurface==1) {update(centreMolecule, otherMolecule, countsSurface)}
                    else if (atSurface==0) {update(centreMolecule, otherMolecule, countsBulk)}
                }
            }
        }
        for (i<-0 until nRBins; j<-0 until nBetaBins)
        {
            countsBulkAverage(i)(j) += countsBulk(i)(j)
            countsSurfaceAverage(i)(j) += countsSurface(i)(j)
        }
        nSurfaceAverage += nSurface
        nBulkAverage += nBulk
    }
    
    def isAtSurface(molecule: Molecule): Int =
    {
        // Returns: 1 if the centre of mass lies in a surface layer (zmin < |z| < zmax),
        // 0 if it lies in the bulk (|z| < zmin), 2 otherwise.
        val comZ = molecule.centreOfMass.z
        // A centre of mass exactly at |z| = zmin or |z| = zmax falls through to 2.
        if ((comZ>(-zmax) && comZ<(-zmin)) || (comZ>(zmin) && comZ<(zmax)))
        {
            1
        }
        else if (comZ>(-zmin) && comZ<(zmin))
        {
            0
        }
        else {2}
    }
    
    def updateCounts(R: Double, beta: Double, counts: Array[Array[Double]])
    {
        val rBin = math.floor((R-rmin)/dR).toInt
        val betaBin = math.floor(beta/dBeta).toInt
        
        if (rBin >= 0 && rBin < nRBins && betaBin >= 0 && betaBin < nBetaBins)
        {
            // beta is the angle between the O-O vector and one O-H bond of the centre
            // molecule, and R is the O-O distance.
            // The factor of 2*PI in front of sin(beta) comes from integrating over the 'missing'
            // angle, which, for a single bond angle acts as a rotation about the bond axis.
            // Each count is weighted by the inverse volume element of its (R, beta) bin.
            counts(rBin)(betaBin) += 1/(2*math.Pi*math.sin(beta)*dBeta*R*R*dR)
        }
    }
    
    def update(centre: Molecule, other: Molecule, counts: Array[Array[Double]])
    {
        val centreO = centre.oxygen
        val otherO = other.oxygen
        val centreHs = centre.hydrogens
        
        val OO = otherO.minimumDistance(centreO)(box)
        val OH_0 = centreHs(0)-centreO
        val OH_1 = centreHs(1)-centreO
        
        val R = OO.length
        val beta_0 = math.acos(OO.dot(OH_0)/(R*OH_0.length))
        val beta_1 = math.acos(OO.dot(OH_1)/(R*OH_1.length))
        
        // Each pair is counted once per O-H bond of the centre molecule.
        updateCounts(R, beta_0, counts)
        updateCounts(R, beta_1, counts)
    }
    
    override def toFile()
    {
        printToFile (new File("PMF_bulk.out")) 
        { 
            p => {
                for (i<-0 until nRBins)
                {
                    // Bin centre, e.g. rmin = 2, dR = 0.1, i = 0 gives R = 2.05.
                    val R = rmin+i*dR+dR/2
                    for (j<-0 until nBetaBins)
                    {
                        val beta = (j*dBeta+dBeta/2).toDegrees
                        // Bin weights are summed over N centre molecules and N-1 neighbours each,
                        // so dividing by (N-1)N and multiplying by the volume gives g(R, beta); N
                        // of 0 or 1 divides by zero, and an empty bin prints Infinity.
                        val gofrbeta = countsBulkAverage(i)(j).average*bulkVolume/((nBulkAverage.average-1)*nBulkAverage.average)
                        p.println(R + " " + beta + " " + (-math.log(gofrbeta)))
                    }
                    p.println("")
                }
            }
        }
        printToFile (new File("PMF_surface.out")) 
        { 
            p => {
                for (i<-0 until nRBins)
                {
                    val R = rmin+i*dR+dR/2
                    for (j<-0 until nBetaBins)
                    {
                        val beta = (j*dBeta+dBeta/2).toDegrees
                        val gofrbeta = countsSurfaceAverage(i)(j).average*surfaceVolume/((nSurfaceAverage.average-1)*nSurfaceAverage.average)
                        p.println(R + " " + beta + " " + (-math.log(gofrbeta)))
                    }
                    p.println("")
                }
            }
        }
    }
    
}
