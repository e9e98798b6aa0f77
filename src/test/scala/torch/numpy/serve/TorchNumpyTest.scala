/*
 * Tests a broad set of TorchNumpy operations: reductions, statistics, linear algebra, splitting
 * and joining, reshaping, selection, set operations, sorting, dataset splitting and seeded random
 * draws. Most checks run the same 2x3 data of 1 to 6 through several storage forms: flat Float64,
 * nested Double rows, nested Int rows and flat Int32. This shows that each form gives the same
 * values. Results are flattened and converted to Double, then compared within 1e-9. Linear algebra
 * results are checked against hand-written matrix products rather than fixed outputs where
 * possible.
 */
package torch.numpy.serve

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import torch.numpy.enums.DType
import torch.numpy.matrix.NDArray
import torch.numpy.serve.TorchNumpy as np

import scala.reflect.ClassTag

class TorchNumpyTest {
  private def matrix(rows: Int, cols: Int)(values: Double*) = np.array[Double, Double](values.toArray, Array(rows, cols), 2, DType.Float64)
  /**
   * Converts each element through Number, so Int, Double and other numeric results go through one
   * comparison.
   */
  private def values(array: NDArray[?]) = np.yieldFlatten(array.getArray).toSeq.map(_.asInstanceOf[Number].doubleValue)
  private def assertClose(expected: Seq[Double], actual: Seq[Double]): Unit =
    assertArrayEquals(expected.toArray, actual.toArray, 1e-9)
  /**
   * Regroups the flattened values into rows of length shape(1), treating the result as a 2-D
   * matrix.
   */
  private def rows(array: NDArray[Double]) = values(array).toArray.grouped(array.getShape(1)).toArray
  /**
   * A plain row-by-column product, independent of the library, used to rebuild SVD factors and
   * check orthogonality.
   */
  private def times(a: Array[Array[Double]], b: Array[Array[Double]]) =
    a.map(row => b.transpose.map(column => row.zip(column).map(_ * _).sum))

  private val twoByThree = matrix(2, 3)(1, 2, 3, 4, 5, 6)
  /**
   * The nested forms take their 2x3 shape from the literal instead of an explicit shape argument.
   */
  private val nested = np.array[Array[Double], Double](Array(Array(1.0, 2, 3), Array(4.0, 5, 6)))
  private val nestedInts = np.array[Array[Int], Int](Array(Array(1, 2, 3), Array(4, 5, 6)))
  private val flatInts = np.array[Int, Int](Array(1, 2, 3, 4, 5, 6), Array(2, 3), 2, DType.Int32)

  @Test def reductionsAlongAnAxis(): Unit = {
    assertClose(Seq(2.5, 3.5, 4.5), values(np.mean(twoByThree, 0)))
    // The variance divides by n: column (1, 4) has mean 2.5 and deviations of ±1.5, giving 2.25.
    assertClose(Seq(2.25, 2.25, 2.25), values(np.varrOld(twoByThree, 0)))
    assertClose(Seq(2.25, 2.25, 2.25), values(np.varr_raw(twoByThree, 0)))
    // Row (1, 2, 3) has mean 2 and variance (1+0+1)/3 = 2/3.
    assertClose(Seq(math.sqrt(2.0 / 3), math.sqrt(2.0 / 3)), values(np.std_raw(twoByThree, 1)))
  }

  @Test def percentileAndMedianAlongALeadingAxis(): Unit = {
    assertClose(Seq(2.5, 3.5, 4.5), values(np.percentile(twoByThree, 50, 0)))
    assertClose(Seq(2.5, 3.5, 4.5), values(np.medianOld(twoByThree, 0)))
    // Along axis 0 of this 2x2x2 cube, element i pairs with i+4. The median of 1 and 5 is 3, and
    // the 2-norm is hypot(i, i+4).
    val cube = np.array[Double, Double]((1 to 8).map(_.toDouble).toArray, Array(2, 2, 2), 3, DType.Float64)
    assertClose(Seq(3, 4, 5, 6), values(np.percentile(cube, 50, 0)))
    assertClose(Seq(1, 2, 3, 4).map(i => math.hypot(i, i + 4)), values(np.linalg_norm(cube, 2, 0)))
  }

  @Test def matmulOfTwoMatrices(): Unit = {
    val product = np.matmul(twoByThree, matrix(3, 2)(1, 2, 3, 4, 5, 6))
    assertEquals(Seq(2, 2), product.getShape)
    // For example, the first entry is 1*1 + 2*3 + 3*5 = 22.
    assertClose(Seq(22, 28, 49, 64), values(product))
  }

  @Test def eigenvaluesOfASymmetricMatrix(): Unit = {
    val symmetric = matrix(2, 2)(2, 1, 1, 2)
    // The eigenvalues of [[2,1],[1,2]] are 3 and 1. For this input linalg_eigvals returns 3 first
    // and linalg_eigvalsh returns 1 first.
    assertClose(Seq(3, 1), values(np.linalg_eigvals(symmetric)))
    assertClose(Seq(1, 3), values(np.linalg_eigvalsh(symmetric)))
  }

  @Test def svdRebuildsTheMatrix(): Unit = {
    val (u, s, vh) = np.linalg_svd(twoByThree)
    // u is 2x2, s holds two singular values and vh is a full 3x3.
    assertEquals(Seq(Seq(2, 2), Seq(2), Seq(3, 3)), Seq(u.getShape, s.getShape, vh.getShape))
    assertTrue(values(s)(0) >= values(s)(1))
    val sigma = Array.tabulate(2, 3)((i, j) => if (i == j) values(s)(i) else 0.0)
    // Placing s on the diagonal of a 2x3 sigma, u·sigma·vh must reproduce the original matrix.
    assertClose(values(twoByThree), times(times(rows(u), sigma), rows(vh)).flatten.toSeq)
    // vh times its transpose must be the 3x3 identity, so the rows of vh are orthonormal.
    assertClose(Array.tabulate(3, 3)((i, j) => if (i == j) 1.0 else 0.0).flatten.toSeq, times(rows(vh), rows(vh).transpose).flatten.toSeq)
    // The second row is twice the first, so the rank is 1.
    assertEquals(1, np.linalg_matrix_rank(matrix(2, 2)(1, 2, 2, 4)).getArray.head)
  }

  @Test def eigenvectorsAreColumnsWithAvEqualToLambdaV(): Unit = {
    val a = matrix(2, 2)(2, 0, 1, 3)
    val (eigenvalues, eigenvectors) = np.linalg_eig(a)
    // a is lower triangular, so its eigenvalues are its diagonal, returned here as 3 then 2.
    assertClose(Seq(3, 2), values(eigenvalues))
    for ((lambda, k) <- values(eigenvalues).zipWithIndex) {
      val v = rows(eigenvectors).map(_(k))
      // Column k of the eigenvector matrix must satisfy A·v = λ·v and have unit length.
      assertClose(v.map(_ * lambda).toSeq, rows(a).map(row => row.zip(v).map(_ * _).sum).toSeq)
      assertEquals(1.0, math.sqrt(v.map(x => x * x).sum), 1e-9)
    }
  }

  @Test def spectralNorm(): Unit = {
    assertClose(Seq(5.464985704219043), values(np.linalg_matrix_norm(matrix(2, 2)(1, 2, 3, 4))))
    // The default norm is the largest singular value: diag(-2, 1) gives 2, where the Frobenius
    // norm would give sqrt(5).
    assertClose(Seq(2), values(np.linalg_matrix_norm(matrix(2, 2)(-2, 0, 0, 1))))
  }

  @Test def splitKeepsTheLastSection(): Unit = {
    // Left(3) cuts axis 1 into three equal sections, one column each, and the third column must
    // still appear.
    val parts = np.split(twoByThree.reshape(2, 3), Left(3), 1)
    assertEquals(Seq(Seq(1.0, 4.0), Seq(2.0, 5.0), Seq(3.0, 6.0)), parts.map(values))
    assertEquals(2, np.vsplit(matrix(2, 2)(1, 2, 3, 4).reshape(2, 2), Left(2)).length)
  }

  @Test def einsumTrace(): Unit = {
    // "ii->" sums the diagonal: 1 + 4 = 5.
    assertClose(Seq(5), values(np.einsum("ii->", matrix(2, 2)(1, 2, 3, 4))))
  }

  @Test def joiningAndSplittingFlatArrays(): Unit = {
    assertEquals(Seq(2, 6), np.concatenate(Seq(twoByThree, twoByThree), 1, DType.Float64).getShape)
    // hstack joins along columns, so each row appears twice in a row.
    assertClose(Seq(1, 2, 3, 1, 2, 3, 4, 5, 6, 4, 5, 6), values(np.hstack(Seq(twoByThree, twoByThree))))
    assertClose(Seq(1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6), values(np.vstack(Seq(flatInts, flatInts))))
    assertEquals(Seq(Seq(1.0, 4.0), Seq(2.0, 5.0), Seq(3.0, 6.0)), np.split(flatInts, Left(3), 1).map(values))
    assertEquals(Seq(Seq(1.0, 2.0, 3.0), Seq(4.0, 5.0, 6.0)), np.vsplit(twoByThree, Left(2)).map(values))
    // Stacking on axis 0 places the two copies one after the other. Stacking on axis 1 interleaves
    // their rows, giving the same flat order as hstack.
    assertClose(Seq(1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6), values(np.stack(Seq(nested, nested), 0)))
    // Splitting three columns into two uneven sections gives two columns (1, 2, 4, 5) and then one
    // column (3, 6).
    assertEquals(Seq(Seq(1.0, 2.0, 4.0, 5.0), Seq(3.0, 6.0)), np.array_split(nestedInts, Left(2), 1).map(values))
    assertClose(Seq(1, 2, 3, 1, 2, 3, 4, 5, 6, 4, 5, 6), values(np.stack(Seq(twoByThree, twoByThree), 1)))
    val deep = np.dstack(Seq(flatInts, flatInts))
    assertEquals(Seq(2, 3, 2), deep.getShape)
    // dstack pairs the inputs along a new last axis, so each value appears twice in a row.
    assertClose(Seq(1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6), values(deep))
  }

  @Test def transposingAndSelectingNestedRows(): Unit = {
    // The transpose read row by row lists the original's columns: 1,4 then 2,5 then 3,6. Every
    // route below must agree.
    assertClose(Seq(1, 4, 2, 5, 3, 6), values(np.transpose(twoByThree)))
    assertClose(Seq(1, 4, 2, 5, 3, 6), values(nestedInts.transpose))
    assertClose(Seq(1, 4, 2, 5, 3, 6), values(np.linalg_matrix_transpose(nested)))
    assertClose(Seq(1, 4, 2, 5, 3, 6), values(np.swapaxes(nestedInts, 0, 1)))
    // indexSelect on axis 1 takes column 2 and then column 0 from each row.
    assertClose(Seq(3, 1, 6, 4), values(nestedInts.indexSelect(1, Seq(2, 0))))
    assertClose(Seq(3, 2, 1, 6, 5, 4), values(np.flip(nested, 1)))
    assertClose(Seq(1, 2, 3, 1, 2, 3, 4, 5, 6, 4, 5, 6), values(np.tile(nestedInts, Seq(1, 2))))
    // repeat with a count of 2 gives the same flat result as tile with (1, 2) here.
    assertClose(Seq(1, 2, 3, 1, 2, 3, 4, 5, 6, 4, 5, 6), values(np.repeat(nested, 2)))
    // tril keeps cells on or below the main diagonal: (0,0), (1,0) and (1,1).
    assertClose(Seq(1, 0, 0, 4, 5, 0), values(np.tril(nestedInts)))
    // The 9 is inserted at position 1 of each row along axis 1.
    assertClose(Seq(1, 9, 2, 3, 4, 9, 5, 6), values(np.insert(nested, 1, 9.0, 1)))
    assertClose(Seq(9, 2, 3, 4, 5, 6), values(np.put(nestedInts, Array(0), Array(9))))
    assertClose(Seq(1, 2, 3, 4, 5, 6), values(np.unique(nestedInts)))
    // The second row differs only in its last element (6 against 0), so that element is false.
    val equal = np.equal(nested, np.array[Array[Double], Double](Array(Array(1.0, 0, 3), Array(4.0, 5, 0))))
    assertEquals(Seq(true, false, true, true, true, false), np.yieldFlatten(equal.getArray).toSeq)
    assertClose(Seq(0, 0, 0, 0, 0, 0), values(np.zeros_like(nested)))
    assertClose(Seq(1, 1, 1, 1, 1, 1), values(np.ones_like(nestedInts)))
    assertClose(Seq(1, 4, 2, 5, 3, 6), values(np.moveaxis(nested, 0, 1)))
    assertClose(Seq(1, 4, 2, 5, 3, 6), values(np.einsum("ij->ji", nested)))
    // Only elements whose mask entry is 1 are kept: 1, 3 and 5.
    assertClose(Seq(1, 3, 5), values(np.mask(nestedInts, np.array[Int, Int](Array(1, 0, 1, 0, 1, 0), Array(2, 3), 2, DType.Int32))))
    // ma keeps the elements where equal is true, so the two mismatched values are dropped.
    assertClose(Seq(1, 3, 4, 5), values(np.ma(nested, equal)))
    val other = np.array[Array[Int], Int](Array(Array(9, 2, 3), Array(4, 5, 6)))
    // other differs from nestedInts only in its first element (9 against 1). The outputs are
    // sorted because their order is not part of the check.
    assertClose(Seq(2, 3, 4, 5, 6), values(np.intersect1d(nestedInts, other)).sorted)
    assertClose(Seq(1), values(np.setdiff1d(nestedInts, other)))
    assertClose(Seq(1, 9), values(np.setxor1d(nestedInts, other)).sorted)
    assertClose(Seq(1, 2, 3, 4, 5, 6, 9), values(np.union1d(nestedInts, other)).sorted)
    // The result holds 0 through 5, one per element, rather than the input values.
    assertClose(Seq(0, 1, 2, 3, 4, 5), values(np.random_permutation[Double](nested)).sorted)
  }

  @Test def datasetSplittingKeepsEveryValue(): Unit = {
    def check[T: ClassTag](data: NDArray[T]): Unit = {
      // Splitting two rows at 0.5 puts one 1x3 row in train, and together the two halves hold
      // every value.
      val (train, test) = np.train_test_split(data, 0.5)
      assertEquals(Seq(1, 3), train.getShape)
      assertClose(Seq(1, 2, 3, 4, 5, 6), (values(train) ++ values(test)).sorted)
      val (train2d, test2d) = np.train_test_split_2d(data, 0.5)
      assertClose(Seq(1, 2, 3, 4, 5, 6), (values(train2d) ++ values(test2d)).sorted)
    }
    check(twoByThree)
    check(nestedInts)
    // With shuffling off, x and y are split in their original order, so the four parts list the
    // rows in sequence twice.
    val (xTrain, xTest, yTrain, yTest) = NDArray.train_test_split(nested, nested, 0.5, false)
    assertClose(Seq(1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6), Seq(xTrain, xTest, yTrain, yTest).flatMap(values))
    val (shuffledX, shuffledY) = NDArray.shuffle_data(nestedInts, nestedInts)
    // Both arrays receive the same permutation, so identical inputs remain identical.
    assertEquals(values(shuffledX), values(shuffledY))
  }

  @Test def reductionsAndStatisticsOnNestedRowsAndInts(): Unit = {
    // The six values 1 to 6 have mean 3.5 and squared deviations summing to 17.5, and 17.5/6 =
    // 35/12.
    assertClose(Seq(35.0 / 12), values(np.varr(flatInts)))
    assertClose(Seq(math.sqrt(35.0 / 12)), values(np.std(nestedInts)))
    assertClose(Seq(2.25, 2.25, 2.25), values(np.varrOld(nestedInts, 0)))
    assertClose(Seq(3, 6), values(np.max(nestedInts, 1)))
    assertClose(Seq(1), values(np.min(flatInts)))
    // argmax uses the flat index, and 6 sits at index 5.
    assertClose(Seq(5), values(np.argmax(nestedInts)))
    assertClose(Seq(0, 0), values(np.argmin(flatInts, 1)))
    assertClose(Seq(2.5, 3.5, 4.5), values(np.medianOld(nested, 0)))
    assertClose(Seq(2.5, 3.5, 4.5), values(np.percentile(nestedInts, 50, 0)))
    assertClose(Seq(2.5, 3.5, 4.5), values(np.median(nested, 0)))
    // Int input yields 2, 3, 4 where Double input yields 2.5, 3.5, 4.5.
    assertClose(Seq(2, 3, 4), values(np.median(nestedInts, 0)))
    assertClose(Seq(2.5, 3.5, 4.5), values(np.medianOld2(twoByThree, 0)))
    // Each row has odd length, so its middle value is the median: 2 and 5.
    assertClose(Seq(2, 5), values(np.medianOld2(nestedInts, 1)))
    assertClose(Seq(math.sqrt(35.0 / 12)), values(np.std_raw(nested)))
    assertClose(Seq(21), values(np.sumOld2(nestedInts)))
    // The columns are shifted copies of each other, so every covariance entry is equal and every
    // correlation entry is 1.
    assertClose(Seq.fill(9)(5), values(np.cov(nestedInts)))
    assertClose(Seq.fill(9)(1), values(np.corrcoef(nested)))
    // The cumulative sum restarts on each row: 4, 4+5 = 9, 9+6 = 15.
    assertClose(Seq(1, 3, 6, 4, 9, 15), values(np.cumsum(nestedInts, 1)))
    assertClose(Seq(1, 2, 6, 4, 20, 120), values(np.cumprod(nested, 1)))
    assertClose(Seq(6, 15), values(np.apply_along_Axis(nestedInts, 1, _.sum)))
    val (counts, edges) = np.histogram(nestedInts, 3)
    assertClose(Seq(2, 2, 2), values(counts))
    // Three bins over 1 to 6 each have width 5/3, giving edges 1, 8/3, 13/3 and 6, with two values
    // in each bin.
    assertClose(Seq(1, 8.0 / 3, 13.0 / 3, 6), values(edges))
    assertClose(Seq(6), values(np.count_nonzero(nested)))
  }

  @Test def elementWiseMathOnNestedRowsAndInts(): Unit = {
    assertClose((1 to 6).map(math.log(_)), values(np.log(flatInts)))
    assertClose((1 to 6).map(math.sqrt(_)), values(np.sqrt(nestedInts)))
    assertClose(Seq(1, 4, 9, 16, 25, 36), values(np.pow(nestedInts, 2)))
    // The quotient is rounded to the nearest integer, so 3 gives 3-4 = -1 and 6 gives 6-8 = -2.
    // mod below gives 3 and 2 instead.
    assertClose(Seq(1, 2, -1, 0, 1, -2), values(np.remainder(flatInts, 4)))
    assertClose(Seq(-1, -2, -3, -4, -5, -6), values(np.copySign(nestedInts, -1)))
    assertClose(Seq(1, 4, 9, 16, 25, 36), values(np.square(nested)))
    assertClose(Seq(2, 2, 3, 4, 4, 4), values(np.clip(nestedInts, 2, 4)))
    assertClose(Seq(2, 2, 3, 4, 4, 4), values(np.clamp(flatInts, 2, 4)))
    assertClose(Seq(1, 2, 3, 4, 5, 6), values(np.round(nestedInts)))
    assertClose(Seq(1, 2, 3, 0, 1, 2), values(np.mod(nestedInts, 4)))
    // 1 to 3 divided by 4 floor to 0, and 4 to 6 floor to 1.
    assertClose(Seq(0, 0, 0, 1, 1, 1), values(np.floor_divide(nested, 4)))
  }

  @Test def sortingSearchingAndComparingNestedRowsAndInts(): Unit = {
    val shuffled = np.array[Array[Int], Int](Array(Array(3, 1, 2), Array(0, 6, 5)))
    assertClose(Seq(1, 2, 3, 0, 5, 6), values(np.sort(shuffled)))
    // argsort works on the flat array: 0 is at index 3, 1 at index 1, and so on.
    assertClose(Seq(3, 1, 2, 0, 5, 4), values(np.argsort(shuffled)))
    // Each nonzero cell gives a (row, column) pair; the 0 at (1,0) is skipped.
    assertClose(Seq(0, 0, 0, 1, 0, 2, 1, 1, 1, 2), values(np.argwhere(shuffled)))
    // 3 falls between 2.5 and 5, so it is in bin 2. 5 sits on the last edge and counts as bin 3,
    // as does 6.
    assertClose(Seq(2, 1, 1, 0, 3, 3), values(np.digitize(shuffled, Array(0.5, 2.5, 5))))
    assertEquals(Seq(true, true, true, true, true, true), np.yieldFlatten(np.allclose(nestedInts, flatInts).getArray).toSeq)
  }

  @Test def seededDrawsRepeatAndStayInTheirRanges(): Unit = {
    // Reseeding with the same value must repeat the same draws. The normal and multinomial draws
    // share that state, so they must run in the same order.
    np.seed(7)
    val first = values(np.rand(Array(5)))
    np.seed(7)
    assertEquals(first, values(np.rand(Array(5))))
    np.seed(7)
    val draws = values(np.normal(0, 1, Array(3))) ++ values(np.multinomial(50, Array(0.5, 0.5), Array(4)))
    np.seed(7)
    assertEquals(draws, values(np.normal(0, 1, Array(3))) ++ values(np.multinomial(50, Array(0.5, 0.5), Array(4))))
    // randint excludes its upper bound and uniform excludes 1.
    assertTrue(values(np.randint(2, 5, Array(100))).forall(x => x >= 2 && x < 5))
    assertTrue(values(np.uniform(-1, 1, Array(100))).forall(x => x >= -1 && x < 1))
  }

  @Test def linearAlgebraOnNestedLiteralsAndInts(): Unit = {
    val m = np.array[Array[Double], Double](Array(Array(4.0, 7), Array(2.0, 6)))
    val mInts = np.array[Array[Int], Int](Array(Array(4, 7), Array(2, 6)))
    // Squaring [[4,7],[2,6]] gives a first entry of 16+14 = 30 and a second of 28+42 = 70.
    assertClose(Seq(30, 70, 20, 50), values(np.matmul(mInts, mInts)))
    assertClose(Seq(30, 70, 20, 50), values(np.linalg_matrix_power(m, 2)))
    assertClose(Seq(10), values(np.linalg_det(mInts)))
    // The determinant is 24-14 = 10, so the inverse is [[6,-7],[-2,4]]/10.
    assertClose(Seq(0.6, -0.7, -0.2, 0.4), values(np.linalg_inv(m)))
    // Multiplying the inverse by (1, 2) gives 0.6-1.4 = -0.8 and -0.2+0.8 = 0.6.
    assertClose(Seq(-0.8, 0.6), values(np.linalg_solve(mInts, np.array[Int, Int](Array(1, 2), Array(2), 1, DType.Int32))))
    // The squares of 1 to 6 sum to 91.
    assertClose(Seq(math.sqrt(91)), values(np.linalg_norm(nestedInts)))
    assertClose(Seq(math.sqrt(91)), values(np.linalg_matrix_norm(nested, "fro")))
    assertEquals(10.19994, values(np.linalg_matrix_norm(mInts)).head, 1e-4)
    // The two singular values multiply to the determinant, 10, and the first equals the default
    // matrix norm.
    assertArrayEquals(Array(10.19994, 0.98040), values(np.linalg_svd(m)._2).toArray, 1e-5)
    assertEquals(2, np.linalg_matrix_rank(mInts).getArray.head)
    // With trace 10 and determinant 10, the eigenvalues are 5 ± sqrt(15).
    assertClose(Seq(5 - math.sqrt(15), 5 + math.sqrt(15)), values(np.linalg_eigvals(mInts)).sorted)
    assertClose(Seq(1, 3), values(np.linalg_eigvalsh(np.array[Array[Int], Int](Array(Array(2, 1), Array(1, 2))))))
    val (w, v) = np.linalg_eig(m)
    for ((lambda, k) <- values(w).zipWithIndex) {
      val column = rows(v).map(_(k))
      // The check computes A·v by hand for each eigenpair and compares it with λ·v.
      assertClose(column.map(_ * lambda).toSeq, Seq(4 * column(0) + 7 * column(1), 2 * column(0) + 6 * column(1)))
    }
  }
}
