/*
 * Holds 3×3 convolution kernels with their divisors as static arrays, and prebuilt
 * ConvolutionMatrix instances pairing each kernel with its divisor. An instance stores the size, a
 * weight grid and a divisor.
 */
package eu.inmite.android.vodafone.mms.filter;

/**
 * To be used for convoluting matrix.
 */
public class ConvolutionMatrix {

    public static int [][] matrixBlur = { {1, 1, 1}, {1, 1, 1}, {1, 1, 1}};
    public static double matrixDivisorBlur = 9.0;
    /**
     * The divisors do not all equal the kernel sums. The blur sums are 9 and 16, matching their
     * divisors. Sharpen sums to 2 against 1.9, emboss sums to 1 against 2.5, and the Laplacian and
     * Sobel kernels sum to 0 with divisors of 1.5 or 1.0.
     */
    public static int [][] matrixGaussianBlur = { {1, 2, 1}, {2, 4, 2}, {1, 2, 1}}; // sum 16
    public static double matrixDivisorGaussianBlur = 16.0;
    public static int [][] matrixSharpen = { {0, -1, 0}, {-1, 6, -1}, {0, -1, 0}};
    public static double matrixDivisorSharpen = 1.9;
    public static int [][] matrixEdgeDetectLaplacian4way = { {0, -1, 0}, {-1, 4, -1}, {0, -1, 0}};
    public static double matrixDivisorEdgeDetectLaplacian4way = 1.5;
    public static int [][] matrixEdgeDetectLaplacian8way = { {-1, -1, -1}, {-1, 8, -1}, {-1, -1, -1}};
    public static double matrixDivisorEdgeDetectLaplacian8way = 1.5;
    public static int [][] matrixEmboss = { {-2, -1, 0}, {-1, 1, 1}, {0, 1, 2}};
    public static double matrixDivisorEmboss = 2.5;
    public static int [][] matrixEdgeDetectSobelVertical= { {-1, -2, -1},{0, 0, 0},{1, 2, 1}};
    public static double matrixDivisorEdgeDetectSobelVertical = 1.0;
    public static int [][] matrixEdgeDetectSobelHorizontal = { {-1, 0, 1},{-2, 0, 2},{-1, 0, 1}};
    public static double matrixDivisorEdgeDetectSobelHorizontal = 1.0;

    /**
     * Each prebuilt instance shares its rows with the public static array above, so changing an
     * element of that array also changes the instance.
     */
    public static ConvolutionMatrix cmBlur = new ConvolutionMatrix(3,matrixBlur,matrixDivisorBlur);
    public static ConvolutionMatrix cmGaussianBlur = new ConvolutionMatrix(3,matrixGaussianBlur,matrixDivisorGaussianBlur);
    public static ConvolutionMatrix cmSharpen = new ConvolutionMatrix(3,matrixSharpen,matrixDivisorSharpen);
    public static ConvolutionMatrix cmEdgeDetectLaplacian4way = new ConvolutionMatrix(3,matrixEdgeDetectLaplacian4way,matrixDivisorEdgeDetectLaplacian4way);
    public static ConvolutionMatrix cmEdgeDetectLaplacian8way = new ConvolutionMatrix(3,matrixEdgeDetectLaplacian8way,matrixDivisorEdgeDetectLaplacian8way);
    public static ConvolutionMatrix cmEmboss = new ConvolutionMatrix(3,matrixEmboss,matrixDivisorEmboss);
    public static ConvolutionMatrix cmEdgeDetectSobelVertical = new ConvolutionMatrix(3,matrixEdgeDetectSobelVertical,matrixDivisorEdgeDetectSobelVertical);
    public static ConvolutionMatrix cmEdgeDetectSobelHorizontal = new ConvolutionMatrix(3,matrixEdgeDetectSobelHorizontal,matrixDivisorEdgeDetectSobelHorizontal);

    /**
     * The dimension is stored as given and is never compared with the matrix size, so callers must
     * pass a matching pair.
     */
    public int dimension;
    public int[][] matrix;
    public double matrixDivisor;

    /**
     * Creates matrix for convolution
     * @param dim dimension (.e.g 3, 5, 25)
     * @param matrix as 2D array
     * @param matrixDivisor divisor for weights
     */
    public ConvolutionMatrix(int dim, int[][] matrix, double matrixDivisor)
    {
        // shallow copy: only the outer array is cloned, rows are shared
        this.matrix = matrix.clone();
        this.dimension = dim;
        this.matrixDivisor = matrixDivisor;
    }
}
