/*
 * Two top-level helpers for deserialization. The first builds a list of synthetic type parameters
 * for a classifier. The second builds a list of integers for a type, then pads it with trailing
 * zeros until its length matches a level taken from the class id.
 */
package kotlin.reflect.jvm.internal.impl.serialization.deserialization

import kotlin.collections.CollectionsKt
import kotlin.reflect.jvm.internal.impl.descriptors.ClassifierDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.TypeParameterDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations
import kotlin.reflect.jvm.internal.impl.descriptors.impl.TypeParameterDescriptorImpl
import kotlin.reflect.jvm.internal.impl.name.ClassId
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.serialization.ProtoBuf
import kotlin.reflect.jvm.internal.impl.types.Variance
import kotlin.sequences.SequencesKt

/**
 * Makes one type parameter per index from 1 to i, each INVARIANT and named "T" plus its index. For
 * example, i = 3 gives T1, T2 and T3 with indices 1, 2 and 3. When i is zero or negative the range
 * is empty, so the result is empty.
 */
fun a(descriptor: ClassifierDescriptor, i: Int): List<TypeParameterDescriptor> {
    val iterable = 1..i
    val arrayList = ArrayList(CollectionsKt.b(iterable))
    for (i2 in iterable) {
        arrayList.add(TypeParameterDescriptorImpl.a(descriptor, Annotations.Companion.a(), Variance.INVARIANT, Name.a("T" + i2), i2))
    }
    return arrayList
}

fun computeTypeParametersCount(classId: ClassId, type: ProtoBuf.Type, table: TypeTable): List<Int> {
    val list = SequencesKt.e(SequencesKt.e(SequencesKt.a(type, { ProtoTypeTableUtilKt.b(it, table) }), { it.l() }))
    var classNestingLevel = SequencesKt.f(SequencesKt.a(classId, {
        if (it.e()) it.d() else null
    }))
    // Zeros go only at the end, and a list that is already long enough is left as it is. For
    // example, [2] with a level of 3 becomes [2, 0, 0].
    while (list.size < classNestingLevel) {
        list.add(0)
    }
    return list
}
