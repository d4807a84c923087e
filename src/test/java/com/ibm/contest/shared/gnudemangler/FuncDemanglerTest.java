/*
 * Checks that FuncDemangler turns mangled C++ symbol names of the _Z form into readable
 * signatures, returned as a DemangledFunc whose getPresentation() gives the text. Malformed
 * encodings must make demangle() throw FormatException. Well-formed ones go through testRegular,
 * which checks the presentation string, then either the constructor/destructor kind or the inSrc
 * flag, and finally that isGlobalInit stays false. Each test builds a new FuncDemangler for one
 * input and calls demangle() once, so no state carries between tests. Thunks and _GLOBAL__I_
 * initializers set other flags, so their tests check DemangledFunc directly.
 */
package com.ibm.contest.shared.gnudemangler;

import static org.junit.Assert.assertEquals;

import org.junit.Assert;
import org.junit.Test;

public class FuncDemanglerTest {

  /**
   * Passing a null expected type makes the full helper assert inSrc instead of ctrDtrType. This is
   * the path for plain functions and for the C1/D1 constructors and destructors, which print with
   * no suffix.
   */
  private void testRegular(String expectedDemangled, String mangled) throws FormatException {
    testRegular(expectedDemangled, mangled, null);
  }

  /**
   * The order of checks is fixed: first the kind or inSrc, then an exact string match, then
   * isGlobalInit false. Because the match is exact, the expected text must keep the demangler's
   * spacing: commas have no following space and nested template closers print as '>>'.
   */
  private void testRegular(String expectedDemangled, String mangled, CtrDtrType expectedType) throws FormatException {
    DemangledFunc df = new FuncDemangler(mangled).demangle();
    // A non-null expected type replaces the inSrc assertion rather than adding to it, so inSrc is
    // not checked for the #DEL and #BASE_OBJ cases.
    if (expectedType != null)
      assertEquals(expectedType, df.ctrDtrType);
    else
      Assert.assertTrue(df.inSrc);
    String actual = df.getPresentation();
    assertEquals(expectedDemangled, actual);
    Assert.assertFalse(df.isGlobalInit);
  }

  // BAD FORMAT INPUTS START
  @Test(expected = FormatException.class)
  public void testBadChar() throws FormatException {
    // '%' cannot start any encoding after _Z, so demangle() must throw rather than skip the
    // character.
    new FuncDemangler("_Z%").demangle();
  }

  @Test(expected = FormatException.class)
  public void testSpace() throws FormatException {
    // An embedded space must cause an exception, not a partial result for the text before it.
    new FuncDemangler("_Za b").demangle();
  }

  @Test(expected = FormatException.class)
  public void testOnlyPrefix() throws FormatException {
    // Input without _Z passes through unchanged (see testEmpty and test1), but once the prefix is
    // present an encoding must follow.
    new FuncDemangler("_Z").demangle();
  }

  @Test(expected = FormatException.class)
  public void testMissingNum() throws FormatException {
    // A source name needs a decimal length before it. 'f' has none and is not an operator code, so
    // demangling fails.
    new FuncDemangler("_Zf").demangle();
  }

  @Test(expected = FormatException.class)
  public void testAbreviationNotTerminated() throws FormatException {
    // 'rm' is operator% and 1X is its first parameter, but the 'S' that follows never reaches the
    // '_' that would close a substitution.
    new FuncDemangler("_Zrm1XS").demangle();
  }

  @Test(expected = FormatException.class)
  public void testAbreviationTooBig() throws FormatException {
    // After 1X only one substitution candidate exists (X, reached as S_). S0_ asks for the second
    // candidate, which is out of range. Compare test5.
    new FuncDemangler("_Zrm1XS0_").demangle();
  }

  @Test(expected = FormatException.class)
  public void testAbreviationWithIllegalChar() throws FormatException {
    // With 'a' where test5 has a valid substitution form, the input must be rejected.
    new FuncDemangler("_Zrm1XSa_").demangle();
  }

  @Test(expected = FormatException.class)
  public void testVendorQualifierWithNoName() throws FormatException {
    // 'U' starts a vendor qualifier, which needs a length-prefixed name; 'bar' has no length.
    new FuncDemangler("_Z3fooUbar").demangle();
  }

  @Test(expected = FormatException.class)
  public void testOrphanedQualifier() throws FormatException {
    // 'P' must be followed by the pointee type. Input that ends right after it must throw rather
    // than print a pointer to nothing.
    new FuncDemangler("_Z3fooP").demangle();
  }

  @Test(expected = FormatException.class)
  public void testIntOverflow() throws FormatException {
    // 2147483648 is Integer.MAX_VALUE + 1, so reading the length prefix must report overflow
    // instead of wrapping to a negative length.
    new FuncDemangler("_Z2147483648foo").demangle();
  }

  @Test(expected = FormatException.class)
  public void testUnterminatedTemplateArgList() throws FormatException {
    // A template argument list opened with 'I' must be closed with 'E'. Here the input ends after
    // two int arguments.
    new FuncDemangler("_Z1fIii").demangle();
  }

  @Test(expected = FormatException.class)
  public void testOrphanedTemplateArgs() throws FormatException {
    // A template argument list must follow a name; here 'I' comes straight after _Z.
    new FuncDemangler("_ZI3DuoEvv").demangle();
  }

  @Test(expected = FormatException.class)
  public void testTemplateFuncWithoutReturn() throws FormatException {
    // A template function encodes its return type before its parameters (test8: 'v' returns void,
    // then 'i'). Here nothing follows 'E'.
    new FuncDemangler("_Z1fIiE").demangle();
  }

  @Test(expected = FormatException.class)
  public void testTemplateFuncWithoutReturn2() throws FormatException {
    // 'v' is taken as the return type, which leaves no parameter list at all. An empty list would
    // need a second 'v', as in test11.
    new FuncDemangler("_Z1fIiEv").demangle();
  }

  @Test(expected = FormatException.class)
  public void testMemberPointerNoScope() throws FormatException {
    // 'M' needs a class type before the member type (test17 has 2AB then i). Here only 'i'
    // follows.
    new FuncDemangler("_Z3fooPMi").demangle();
  }

  @Test(expected = FormatException.class)
  public void testOnlyStd() throws FormatException {
    // 'St' is the std prefix and must be followed by a name. The builtin 'i' does not qualify.
    new FuncDemangler("_ZSti").demangle();
  }

  @Test(expected = FormatException.class)
  public void testCtrWithoutClass() throws FormatException {
    // Inside N...E, a constructor code takes its name from the class component before it, and
    // there is none.
    new FuncDemangler("_ZNC1E9homUnitId").demangle();
  }

  @Test(expected = FormatException.class)
  public void testCtrNotAsLast() throws FormatException {
    // The constructor code must be the last component of the nested name, so a further name after
    // C1 is rejected.
    new FuncDemangler("_ZN10hclkAccessC13fooE9homUnitId").demangle();
  }

  @Test(expected = FormatException.class)
  public void testDoubleCtr() throws FormatException {
    // Two constructor codes in a row also fail: after C1 nothing but 'E' may end the nested name.
    new FuncDemangler("_ZN10hclkAccessC1C2E9homUnitId").demangle();
  }

  // BAD FORMAT INPUTS END

  // Regular inputs START
  @Test
  public void testEmpty() throws FormatException {
    // Empty input is not an error. The presentation is the empty string and inSrc is still true.
    testRegular("", "");
  }

  @Test
  public void test1() throws FormatException {
    // Input without the _Z prefix comes back as is.
    testRegular("f", "f");
  }

  @Test
  public void test2() throws FormatException {
    // '1f' is the length-prefixed name, and a lone 'v' means an empty parameter list, giving
    // 'f()'.
    testRegular("f()", "_Z1fv");
  }

  @Test
  public void test3() throws FormatException {
    testRegular("f(int)", "_Z1fi");
  }

  @Test
  public void test4() throws FormatException {
    testRegular("foo(bar)", "_Z3foo3bar");
  }

  @Test
  public void test5() throws FormatException {
    // 'rm' is operator%. 1X becomes the first candidate, so S_ repeats X as the second parameter.
    testRegular("operator%(X,X)", "_Zrm1XS_");
  }

  @Test
  public void test6() throws FormatException {
    // The candidates are X (S_) and X& (S0_), so S0_ prints the whole reference type again.
    testRegular("operator+(X&,X&)", "_ZplR1XS0_");
  }

  @Test
  public void test7() throws FormatException {
    // The candidates are X, X const and X const&. S1_ is the third, and qualifiers print after the
    // type they qualify.
    testRegular("operator<<(X const&,X const&)", "_ZlsRK1XS1_");
  }

  @Test
  public void test8() throws FormatException {
    testRegular("f<int>(int)", "_Z1fIiEvi");
  }

  @Test
  public void test9() throws FormatException {
    // The unscoped template name 'first' is candidate S_ and Duo is S0_. The void return type
    // after 'E' is not printed.
    testRegular("first<Duo>(Duo)", "_Z5firstI3DuoEvS0_");
  }

  @Test
  public void test10() throws FormatException {
    // T_ refers to the first template argument, Duo, so this prints the same as the S0_ form in
    // test9.
    testRegular("first<Duo>(Duo)", "_Z5firstI3DuoEvT_");
  }

  @Test
  public void test11() throws FormatException {
    // The argument PFidE is a pointer to a function that takes double and returns int, printed in
    // declarator form 'int(*)(double)'. The 'v' after 'E' is the return type and the last 'v' is
    // the empty parameter list.
    testRegular("foo<int,int(*)(double),int>()", "_Z3fooIiPFidEiEvv");
  }

  @Test
  public void test12() throws FormatException {
    // Components of N...E are joined with '::'. A non-template function has no return type in the
    // encoding.
    testRegular("System::Sound::beep()", "_ZN6System5Sound4beepEv");
  }

  @Test
  public void test13() throws FormatException {
    // Inside the nested type, T_ resolves to X, and 'V' before it prints as a trailing 'volatile'.
    testRegular("f<X>(A<X>::T volatile*)", "_Z1fI1XEvPVN1AIT_E1TE");
  }

  @Test(expected = FormatException.class)
  public void test14_() throws FormatException {
    // where's X?
    new FuncDemangler("_ZngILi42EEvN1AIXplT_Li2EEE1TE").demangle();
  }

  @Test
  public void test14() throws FormatException {
    // 'Li42E' is an int literal, printed as the cast '(int)42'. 'ng' is unary operator-.
    testRegular("operator-<(int)42>()", "_ZngILi42EEvv");
  }
  
  @Test
  public void test14a() throws FormatException {
    // 'n' marks a negative value, and a long literal prints with an 'L' suffix instead of a cast.
    testRegular("operator-<-42L>()", "_ZngILln42EEvv");
  }

  @Test
  public void test15() throws FormatException {
    // T_IT0_E applies the first template argument as a template to the second. Here it is the
    // return type, so it is not printed, and the final 'v' gives '()'.
    testRegular("make<Factory,int>()", "_Z4makeI7FactoryiET_IT0_Ev");
  }
  
  @Test
  public void testTemplateTemplateParam() throws FormatException {
    // The same template-template form is used as the parameter this time, so it prints as
    // 'Factory<int>'.
    testRegular("make<Factory,int>(Factory<int>)", "_Z4makeI7FactoryiEvT_IT0_E");
  }

  @Test
  public void test16() throws FormatException {
    // A non-template function name is not a candidate, so Hello is S_ and World is S0_.
    testRegular("foo(Hello,World,World,Hello)", "_Z3foo5Hello5WorldS0_S_");
  }

  @Test
  public void test17() throws FormatException {
    // 'M2ABi' is a pointer to an int member of AB. The outer 'P' adds a second star: 'int AB::**'.
    testRegular("foo(int AB::**)", "_Z3fooPM2ABi");
  }

  @Test
  public void test18() throws FormatException {
    // 'So' and 'Ss' print as 'ostream' and 'string'. As in the other std cases, the std::
    // qualifier is dropped from the output.
    testRegular("operator<<(ostream&,string const&)", "_ZlsRSoRKSs");
  }

  @Test(expected = FormatException.class)
  public void test19() throws FormatException {
    // A 'TI' special name is not a function encoding, and demangle() must throw for it.
    new FuncDemangler("_ZTI7a_class").demangle();
  }

  @Test
  public void ti1() throws FormatException {
    // 'K' before the function type of a member pointer prints as a trailing 'const' inside the
    // declarator.
    testRegular("f(int(A::*)(long,double) const)", "_Z1fM1AKFildE");
  }

  @Test
  public void ti2() throws FormatException {
    // The candidates are N (S_), N::T (S0_) and N::T<int,int> (S1_). S0_IddE therefore
    // re-instantiates the template with double arguments.
    testRegular("N::T<int,int>::mf(N::T<double,double>)", "_ZN1N1TIiiE2mfES0_IddE");
  }

  @Test
  public void ta1() throws FormatException {
    // 'K' directly after 'N' marks a const member function, printed as a trailing ' const'.
    testRegular("scaffHpkuChip::getClockIntID() const", "_ZNK13scaffHpkuChip13getClockIntIDEv");
  }

  @Test
  public void ta2() throws FormatException {
    testRegular("homErrdataUnitId::~homErrdataUnitId()", "_ZN16homErrdataUnitIdD1Ev");
  }

  @Test
  public void ta3() throws FormatException {
    // D0 is the deleting destructor. It adds the '#DEL' suffix and sets DELETING_DTR.
    testRegular("homErrdataUnitId::~homErrdataUnitId()#DEL", "_ZN16homErrdataUnitIdD0Ev", CtrDtrType.DELETING_DTR);
  }

  @Test
  public void ta4() throws FormatException {
    // D2 is the base-object destructor. It adds '#BASE_OBJ' and sets BASE_OBJECT_DTR.
    testRegular("homErrdataUnitId::~homErrdataUnitId()#BASE_OBJ", "_ZN16homErrdataUnitIdD2Ev",
        CtrDtrType.BASE_OBJECT_DTR);
  }

  @Test
  public void ta5() throws FormatException {
    testRegular("hclkAccess::hclkAccess(homUnitId)", "_ZN10hclkAccessC1E9homUnitId");
  }

  @Test
  public void ta6() throws FormatException {
    // C2 is the base-object constructor. It adds '#BASE_OBJ', while C1 in ta5 prints with no
    // suffix.
    testRegular("hclkAccess::hclkAccess(homUnitId)#BASE_OBJ", "_ZN10hclkAccessC2E9homUnitId",
        CtrDtrType.BASE_OBJECT_CTR);
  }

  @Test
  public void ta7() throws FormatException {
    // 'j' decodes to 'unsigned int' and 'b' to 'bool'.
    testRegular("hclkAccess::getClockStatus(hpkuChip&,ecmdDataBuffer&,unsigned int,bool)",
        "_ZN10hclkAccess14getClockStatusER8hpkuChipR14ecmdDataBufferjb");
  }

  @Test
  public void ta8() throws FormatException {
    testRegular("hclkAccess::getDebugRegs(hpkuChip&,hclk_acc_debug_info_t&)",
        "_ZN10hclkAccess12getDebugRegsER8hpkuChipR21hclk_acc_debug_info_t");
  }

  @Test
  public void ta9() throws FormatException {
    // The candidates are hclkClockDomain (S_) and then homUnitId (S0_). NS_12DepClkStructE
    // therefore nests DepClkStruct in the class, and the last S0_ prints 'homUnitId'.
    testRegular(
        "hclkClockDomain::hclkClockDomain(homUnitId const*,hclkClockDomain::DepClkStruct const*,char const*,homUnitId)",
        "_ZN15hclkClockDomainC1EPK9homUnitIdPKNS_12DepClkStructEPKcS0_");
  }

  @Test
  public void ta10() throws FormatException {
    // With the std prefix, std::_List_base is S_, hfusFunctionalUnit is S0_ and its pointer is
    // S1_, so SaIS1_E prints 'allocator<hfusFunctionalUnit*>'.
    testRegular("_List_base<hfusFunctionalUnit*,allocator<hfusFunctionalUnit*>>::_M_clear()",
        "_ZNSt10_List_baseIP18hfusFunctionalUnitSaIS1_EE8_M_clearEv");
  }

  @Test
  public void ta11() throws FormatException {
    testRegular("_List_base<hfugElasticInterfaceDomain*,allocator<hfugElasticInterfaceDomain*>>::_M_clear()",
        "_ZNSt10_List_baseIP26hfugElasticInterfaceDomainSaIS1_EE8_M_clearEv");
  }

  @Test
  public void ta12() throws FormatException {
    // 'Steq' is operator== in std. T_ and T0_ resolve to the two char arguments, and the bool
    // return type is not printed.
    testRegular("operator==<char,char>(allocator<char> const&,allocator<char> const&)",
        "_ZSteqIccEbRKSaIT_ERKSaIT0_E");
  }

  @Test
  public void ta13() throws FormatException {
    // 'z' prints as '...'.
    testRegular("debug_printf(char const*,...)", "_Z12debug_printfPKcz");
  }

  @Test
  public void ta14() throws FormatException {
    testRegular(
        "allocator<scaffHpkuChip*>::allocator<_List_node<scaffHpkuChip*>>(allocator<_List_node<scaffHpkuChip*>> const&)",
        "_ZNSaIP13scaffHpkuChipEC1ISt10_List_nodeIS0_EEERKSaIT_E");
  }

  @Test
  public void ta15() throws FormatException {
    // 'Sa' is an abbreviation and not a new candidate, so allocator<char> is S_ and 'RKS_' prints
    // 'allocator<char> const&'.
    testRegular("allocator<char>::allocator(allocator<char> const&)", "_ZNSaIcEC1ERKS_");
  }

  @Test
  public void ta16() throws FormatException {
    testRegular(
        "operator==<_List_iterator<hfugElasticInterfaceDomain*>>(reverse_iterator<_List_iterator<hfugElasticInterfaceDomain*>> const&,reverse_iterator<_List_iterator<hfugElasticInterfaceDomain*>> const&)",
        "_ZSteqISt14_List_iteratorIP26hfugElasticInterfaceDomainEEbRKSt16reverse_iteratorIT_ES8_");
  }

  @Test
  public void testVolatileFunc() throws FormatException {
    testRegular("Foo::foo0() volatile", "_ZNV3Foo4foo0Ev");
  }

  @Test
  public void testConstVolatileFunc() throws FormatException {
    // 'VK' prints its qualifiers in the order 'volatile const'.
    testRegular("Foo::foo0() volatile const", "_ZNVK3Foo4foo0Ev");
  }

  @Test
  public void testVoidPtrArg() throws FormatException {
    testRegular("foo(void*)", "_Z3fooPv");
  }

  @Test
  public void testScopedOperator() throws FormatException {
    // 'pp' inside a nested name prints as operator++ with the scope prefix.
    testRegular("bar::Foo::operator++() const", "_ZNK3bar3FooppEv");
  }

  @Test
  public void testTemplateCtr() throws FormatException {
    // The constructor's name is the template name without its arguments. Te1 is S_ and Foo is S0_.
    testRegular("Te1<Foo,int>::Te1(Foo,int)", "_ZN3Te1I3FooiEC1ES0_i");
  }

  @Test
  public void testFuncInTemplateClass() throws FormatException {
    testRegular("Te1<Foo,int>::foo()", "_ZN3Te1I3FooiE3fooEv");
  }

  @Test
  public void testRepeatingTemplateArgs() throws FormatException {
    // Te1, Bar and Foo are S_, S0_ and S1_, so the substitutions inside the argument list repeat
    // Bar and Foo.
    testRegular("foo(Te1<Bar,Foo,Bar,Foo>)", "_Z3foo3Te1I3Bar3FooS0_S1_E");
  }

  @Test
  public void testVolatileArg() throws FormatException {
    testRegular("foo1(int volatile*)", "_Z4foo1PVi");
  }

  @Test
  public void testQualificationSubstituinonBug() throws FormatException {
    // The builtin int is not a candidate, but 'VKi' is S_ and the reference to it is S0_. The
    // second parameter therefore repeats the whole reference.
    testRegular("foo(int volatile const&,int volatile const&)", "_Z3fooRVKiS0_");
  }

  @Test
  public void testMadPointers1() throws FormatException {
    // 'Ki' is S_ and 'PKi' is S0_, so 'PKS0_' gives 'int const* const*' and the last S0_ gives
    // 'int const*'.
    testRegular("foo2(int const*,int const* const*,int const*)", "_Z4foo2PKiPKS0_S0_");
  }

  @Test
  public void testMadPointers2() throws FormatException {
    testRegular("foo2(int volatile const*,int const* const*,int const*)", "_Z4foo2PVKiPKPKiS2_");
  }

  @Test
  public void testMadPointers3() throws FormatException {
    testRegular("foo2(int volatile const*,int volatile const* volatile const*,int const*)", "_Z4foo2PVKiPVKS0_PKi");
  }

  @Test
  public void testSubstitution() throws FormatException {
    // foo is S_ and T_ (int) is S0_. The first T_ is the unprinted return type. After it come S0_,
    // S0_, Foo (S1_) and S1_, giving int,int,Foo,Foo.
    testRegular("foo<int>(int,int,Foo,Foo)", "_Z3fooIiET_S0_S0_3FooS1_");
  }

  @Test
  public void testMultiAbbreviatedName() throws FormatException {
    // bar is S_ and Foo is S0_. T_, whose candidate S1_ is Foo, and T0_ (S2_) also resolve to Foo,
    // so all six parameters print 'Foo'. The return type 'c' is not shown.
    testRegular("bar<Foo,Foo>(Foo,Foo,Foo,Foo,Foo,Foo)", "_Z3barI3FooS0_EcT_S1_T0_S2_S0_S0_");
  }

  @Test
  public void testFips1() throws FormatException {
    // 'cv' is a conversion operator. Its target type prints after 'operator'.
    testRegular("ErrlEntry::operator unsigned int() const", "_ZNK9ErrlEntrycvjEv");
  }

  @Test
  public void testFips2() throws FormatException {
    // 'Lb1E' is a bool literal, printed as 'true'.
    testRegular(
        "__fill_n<true>::fill_n<unsigned short*,unsigned int,unsigned short>(unsigned short*,unsigned int,unsigned short const&)",
        "_ZNSt8__fill_nILb1EE6fill_nIPtjtEET_S3_T0_RKT1_");
  }

  @Test
  public void testFips3() throws FormatException {
    testRegular(
        "__copy_normal<true,true>::copy_n<__gnu_cxx::__normal_iterator<unsigned short*,vector<unsigned short,allocator<unsigned short>>>,__gnu_cxx::__normal_iterator<unsigned short*,vector<unsigned short,allocator<unsigned short>>>>(__gnu_cxx::__normal_iterator<unsigned short*,vector<unsigned short,allocator<unsigned short>>>,__gnu_cxx::__normal_iterator<unsigned short*,vector<unsigned short,allocator<unsigned short>>>,__gnu_cxx::__normal_iterator<unsigned short*,vector<unsigned short,allocator<unsigned short>>>)",
        "_ZNSt13__copy_normalILb1ELb1EE6copy_nIN9__gnu_cxx17__normal_iteratorIPtSt6vectorItSaItEEEES8_EET0_T_SA_S9_");
  }

  @Test
  public void testFips4() throws FormatException {
    testRegular(
        "vector<unsigned short,allocator<unsigned short>>::vector<unsigned short const*>(unsigned short const*,unsigned short const*,allocator<unsigned short> const&)",
        "_ZNSt6vectorItSaItEEC1IPKtEET_S5_RKS0_");
  }

  @Test
  public void testFips5() throws FormatException {
    testRegular(
        "__copy<true,random_access_iterator_tag>::copy<unsigned short>(unsigned short const*,unsigned short const*,unsigned short*)",
        "_ZNSt6__copyILb1ESt26random_access_iterator_tagE4copyItEEPT_PKS3_S6_S4_");
  }

  @Test
  public void testFips6() throws FormatException {
    testRegular(
        "__copy_normal<false,false>::copy_n<unsigned short*,unsigned short*>(unsigned short*,unsigned short*,unsigned short*)",
        "_ZNSt13__copy_normalILb0ELb0EE6copy_nIPtS2_EET0_T_S4_S3_");
  }

  @Test
  public void testFips7() throws FormatException {
    testRegular(
        "__copy_normal<true,false>::copy_n<__gnu_cxx::__normal_iterator<unsigned short*,vector<unsigned short,allocator<unsigned short>>>,unsigned short*>(__gnu_cxx::__normal_iterator<unsigned short*,vector<unsigned short,allocator<unsigned short>>>,__gnu_cxx::__normal_iterator<unsigned short*,vector<unsigned short,allocator<unsigned short>>>,unsigned short*)",
        "_ZNSt13__copy_normalILb1ELb0EE6copy_nIN9__gnu_cxx17__normal_iteratorIPtSt6vectorItSaItEEEES4_EET0_T_SA_S9_");
  }

  @Test
  public void testFips8() throws FormatException {
    testRegular(
        "__fill_n<true>::fill_n<__gnu_cxx::__normal_iterator<unsigned short*,vector<unsigned short,allocator<unsigned short>>>,unsigned int,unsigned short>(__gnu_cxx::__normal_iterator<unsigned short*,vector<unsigned short,allocator<unsigned short>>>,unsigned int,unsigned short const&)",
        "_ZNSt8__fill_nILb1EE6fill_nIN9__gnu_cxx17__normal_iteratorIPtSt6vectorItSaItEEEEjtEET_S9_T0_RKT1_");
  }

  @Test
  public void testFips9() throws FormatException {
    testRegular(
        "__fill<true>::fill<__gnu_cxx::__normal_iterator<unsigned short*,vector<unsigned short,allocator<unsigned short>>>,unsigned short>(__gnu_cxx::__normal_iterator<unsigned short*,vector<unsigned short,allocator<unsigned short>>>,__gnu_cxx::__normal_iterator<unsigned short*,vector<unsigned short,allocator<unsigned short>>>,unsigned short const&)",
        "_ZNSt6__fillILb1EE4fillIN9__gnu_cxx17__normal_iteratorIPtSt6vectorItSaItEEEEtEEvT_S9_RKT0_");
  }

  @Test
  public void testFips10() throws FormatException {
    testRegular(
        "__copy_normal<false,false>::copy_n<unsigned short const*,unsigned short*>(unsigned short const*,unsigned short const*,unsigned short*)",
        "_ZNSt13__copy_normalILb0ELb0EE6copy_nIPKtPtEET0_T_S6_S5_");
  }

  @Test
  public void testFips11() throws FormatException {
    testRegular(
        "__copy_backward<true,random_access_iterator_tag>::copy_b<unsigned short>(unsigned short const*,unsigned short const*,unsigned short*)",
        "_ZNSt15__copy_backwardILb1ESt26random_access_iterator_tagE6copy_bItEEPT_PKS3_S6_S4_");
  }

  @Test
  public void testFips12() throws FormatException {
    testRegular(
        "__copy_backward_normal<true,true>::copy_b_n<__gnu_cxx::__normal_iterator<unsigned short*,vector<unsigned short,allocator<unsigned short>>>,__gnu_cxx::__normal_iterator<unsigned short*,vector<unsigned short,allocator<unsigned short>>>>(__gnu_cxx::__normal_iterator<unsigned short*,vector<unsigned short,allocator<unsigned short>>>,__gnu_cxx::__normal_iterator<unsigned short*,vector<unsigned short,allocator<unsigned short>>>,__gnu_cxx::__normal_iterator<unsigned short*,vector<unsigned short,allocator<unsigned short>>>)",
        "_ZNSt22__copy_backward_normalILb1ELb1EE8copy_b_nIN9__gnu_cxx17__normal_iteratorIPtSt6vectorItSaItEEEES8_EET0_T_SA_S9_");
  }

  @Test
  public void testFips13() throws FormatException {
    // 'A4_j' is an array of four unsigned int, printed as 'unsigned int[4]', and the leading 'P'
    // adds a trailing '*'.
    testRegular(
        "homErrdataDimmLayout::homErrdataDimmLayout(unsigned short,unsigned int,unsigned int,unsigned int,unsigned int[4]*)",
        "_ZN20homErrdataDimmLayoutC1EtjjjPA4_j");
  }

  @Test
  public void testFips14() throws FormatException {
    testRegular(
        "transform<__gnu_cxx::__normal_iterator<char*,string>,__gnu_cxx::__normal_iterator<char*,string>,int(*)(int)>(__gnu_cxx::__normal_iterator<char*,string>,__gnu_cxx::__normal_iterator<char*,string>,__gnu_cxx::__normal_iterator<char*,string>,int(*)(int))",
        "_ZSt9transformIN9__gnu_cxx17__normal_iteratorIPcSsEES3_PFiiEET0_T_S7_S6_T1_");
  }

  @Test
  public void testFips15() throws FormatException {
    // For a virtual thunk the offsets and target are not shown: the presentation is a fixed marker
    // and isVirtualThunk is set.
    DemangledFunc df = new FuncDemangler("_ZTv0_n12_NSdD1Ev").demangle();
    Assert.assertTrue(df.isVirtualThunk);
    assertEquals("#VIRTUAL THUNK", df.getPresentation());
  }

  @Test
  public void testBoe1() throws FormatException {
    // 'Ss' as the class prints the constructor as 'string::string'. The template argument char*
    // becomes S1_ and is repeated.
    testRegular("string::string<char*>(char*,char*,allocator<char> const&)", "_ZNSsC1IPcEET_S1_RKSaIcE");
  }

  @Test
  public void testBoe2() throws FormatException {
    // 'Z...E' is a local name. The enclosing function's full signature is printed and joined with
    // '::' to the local class.
    testRegular("YinitStStep::mergeAllMisrFiles()::MISR_FILE_NAME::~MISR_FILE_NAME()",
        "_ZZN11YinitStStep17mergeAllMisrFilesEvEN14MISR_FILE_NAMED1Ev");
  }

  @Test
  public void testVoidTemplateArg() throws FormatException {
    testRegular(
        "bind1st<mem_fun1_t<void,ResetAndMaskErrorRegister,ResetAndMaskErrorRegister::ResetRegisterStruct>,ResetAndMaskErrorRegister*>(mem_fun1_t<void,ResetAndMaskErrorRegister,ResetAndMaskErrorRegister::ResetRegisterStruct> const&,ResetAndMaskErrorRegister* const&)",
        "_ZSt7bind1stISt10mem_fun1_tIv25ResetAndMaskErrorRegisterNS1_19ResetRegisterStructEEPS1_ESt9binder1stIT_ERKS6_RKT0_");
  }

  @Test
  public void testAbbreviatedMemberFunction() throws FormatException {
    testRegular(
        "OscControlGroup::registerEvents(OscCard*,void(OscCard::*)(DioEvent const&,DccPtr<OscControlGroup>),void(OscCard::*)(DioEvent const&,DccPtr<OscControlGroup>))",
        "_ZN15OscControlGroup14registerEventsEP7OscCardMS0_FvRK8DioEvent6DccPtrIS_EES8_");
  }

  @Test
  public void testVoidTemplate() throws FormatException {
    testRegular("ExecList<Container>::forEachElementDo<void>(FunctionExecutor<Container,void>&)",
        "_ZN8ExecListI9ContainerE16forEachElementDoIvEET_R16FunctionExecutorIS0_S3_E");
  }

  @Test
  public void testTemplateConversion() throws FormatException {
    // The conversion target S_IT_E is Foo applied to T_, and T_ binds to the conversion's own
    // template argument int, not to the class's long.
    testRegular("Foo<long>::operator Foo<int>()", "_ZN3FooIlEcvS_IT_EIiEEv");
  }

  @Test
  public void testTemplateConversionFromField() throws FormatException {
    testRegular("DccPtr<Slot>::operator DccPtr<QueryBase const>() const", "_ZNK6DccPtrI4SlotEcvS_IT_EIK9QueryBaseEEv");
  }

  @Test
  public void testScopeResolution() throws FormatException {
    // 'sr' inside the X...E expression prints as a scope resolution ending in '::__value'.
    testRegular(
        "__gnu_cxx::__normal_iterator<TIDorb::core::poa::POAImpl* const*,vector<TIDorb::core::poa::POAImpl*,allocator<TIDorb::core::poa::POAImpl*>>>::__normal_iterator<TIDorb::core::poa::POAImpl**>(__gnu_cxx::__normal_iterator<TIDorb::core::poa::POAImpl**,__enable_if<vector<TIDorb::core::poa::POAImpl*,allocator<TIDorb::core::poa::POAImpl*>>,__are_same<TIDorb::core::poa::POAImpl**,TIDorb::core::poa::POAImpl**>::__value>::__type> const&)",
        "_ZN9__gnu_cxx17__normal_iteratorIPKPN6TIDorb4core3poa7POAImplESt6vectorIS5_SaIS5_EEEC1IPS5_EERKNS0_IT_NSt11__enable_ifISA_XsrSt10__are_sameISE_SD_E7__valueEE6__typeEEE");
  }

  @Test
  public void testGlobalInit() throws FormatException {
    // The text after _GLOBAL__I_ is demangled and prefixed with 'GLOBAL INITIALIZER: '. A data
    // name with no parameter list prints without parentheses.
    DemangledFunc df = new FuncDemangler("_GLOBAL__I__ZN17HmcxVirtualSerial11cv_treeRootE").demangle();
    Assert.assertTrue(df.isGlobalInit);
    Assert.assertTrue(df.inSrc);
    String actual = df.getPresentation();
    assertEquals("GLOBAL INITIALIZER: HmcxVirtualSerial::cv_treeRoot", actual);
  }

  @Test
  public void testGlobalInit1() throws FormatException {
    // Here the initialized symbol is a const member function, and its full signature, trailing '
    // const' included, follows the prefix.
    DemangledFunc df = new FuncDemangler("_GLOBAL__I__ZNK22ggCoverageSolidTexture10getTextureERK8ggPoint3R10ggSpectrumRd")
        .demangle();
    Assert.assertTrue(df.isGlobalInit);
    Assert.assertTrue(df.inSrc);
    String actual = df.getPresentation();
    assertEquals(
        "GLOBAL INITIALIZER: ggCoverageSolidTexture::getTexture(ggPoint3 const&,ggSpectrum&,double&) const", actual);
  }
  
  @Test
  public void testINoLongerRememberWhat() throws FormatException {
    // The function type 'FvvE' used as a template argument prints as 'void()()'.
    testRegular("__gnu_cxx::new_allocator<tr1::function<void()()>>::destroy(tr1::function<void()()>*)", 
        "_ZN9__gnu_cxx13new_allocatorINSt3tr18functionIFvvEEEE7destroyEPS4_");
  }
  
  @Test
  public void testExpressionWithOp() throws FormatException {
    // 'nt' prints as a leading '!', and 'Li1E' inside the placeholder prints as '(int)1'.
    testRegular("tr1::function<void()(void*)>::function<tr1::_Bind<tr1::_Mem_fn<void(FrumHps::*)(void*)>()(FrumHps*,tr1::_Placeholder<(int)1>)>>(tr1::_Bind<tr1::_Mem_fn<void(FrumHps::*)(void*)>()(FrumHps*,tr1::_Placeholder<(int)1>)>,__enable_if<tr1::function<void()(void*)>::_Useless,!tr1::is_integral<tr1::_Bind<tr1::_Mem_fn<void(FrumHps::*)(void*)>()(FrumHps*,tr1::_Placeholder<(int)1>)>>::value>::__type)", 
        "_ZNSt3tr18functionIFvPvEEC1INS_5_BindIFNS_7_Mem_fnIM7FrumHpsFvS1_EEEPS7_NS_12_PlaceholderILi1EEEEEEEET_NSt11__enable_ifINS3_8_UselessEXntsrNS_11is_integralISG_EE5valueEE6__typeE");
  }
  // Regular inputs END
}
