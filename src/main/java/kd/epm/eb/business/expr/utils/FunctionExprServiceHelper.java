/*
 * Evaluates member-set functions such as Descendants, Children, Siblings, Ancestors, Self and
 * Leafs against a model's member cache, and checks function names. run reads the function name
 * from the FunctionExpr and calls the same-named method of this class that takes (FunctionExpr,
 * Model) by reflection. Each such method walks the expression's params, resolving MemberExpr and
 * MemberSetExpr entries through ModelCacheServiceHelper or the model cache helper, and ignores
 * every other param type. Results are merged into a LinkedHashMap keyed by member number, so
 * duplicates collapse while first-seen order is kept. Missing inputs produce an empty map rather
 * than null.
 */
package kd.epm.eb.business.expr.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.orm.util.ReflectionUtils;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.MemberSetExpr;
import kd.epm.eb.business.expr.exprproxy.FunctionExprProxy;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.utils.ReportVar.VarException;

public class FunctionExprServiceHelper {

    /**
     * A null expression, null name or null model is refused up front with a KDBizException.
     */
    public static Object run(FunctionExpr fexpr, Model model){
        if(fexpr == null || fexpr.getFunctionName() == null || model == null){
            throw new KDBizException("error function.");
        }
        Object object = null;
        try{
            // getDeclaredField only sees fields declared on the runtime class itself. The field is
            // read reflectively instead of through the getter, and a lookup failure ends in the
            // generic catch below.
            Field funcName = fexpr.getClass().getDeclaredField("functionName");
            if (funcName != null){
                Class<?> cls = Class.forName(FunctionExprServiceHelper.class.getName());
                ReflectionUtils.makeAccessible(funcName);
                // The name must match a method here exactly, case included, with the two-argument
                // signature. For example "Children" resolves, while "children" throws
                // NoSuchMethodException, which is wrapped as a KDBizException. The three-argument
                // private overloads never match.
                Method method = cls.getDeclaredMethod((String) funcName.get(fexpr), FunctionExpr.class, Model.class);
                if (method != null) {
                    // some functions are instance methods, so a target is passed
                    object = method.invoke(new FunctionExprServiceHelper(), fexpr, model);
                }
            }
        }catch (InvocationTargetException ite){
            // A VarException raised inside the invoked function reaches the caller unchanged. Any
            // other failure is wrapped in a KDBizException.
            Throwable throwable = ite.getTargetException();
            if(throwable instanceof VarException){
                throw (VarException)throwable;
            }
            throw new KDBizException("function run error."+ite);
        }catch (Exception e){
            throw new KDBizException("function run error."+e);
        }
        return object;
    }

    //函数校验
    public static boolean verify(FunctionExpr fexpr){
        if(fexpr == null || StringUtils.isEmpty(fexpr.getFunctionName())){
            return false;
        }
        // Valid only when the name is contained in the collection returned by
        // FunctionExprProxy.getFunctionName().
        if(FunctionExprProxy.getFunctionName().contains(fexpr.getFunctionName())){
            return true;
        }
        return false;
    }

    /**
     * True for the twelve listed names, compared case-sensitively. Unknown or differently cased
     * names give false, as do a null expression or an empty name.
     */
    public static boolean hasMemberExpr(FunctionExpr fexpr){
        boolean verify = false;
        if(fexpr == null || StringUtils.isEmpty(fexpr.getFunctionName())){
            return verify;
        }
        if("Descendants".equals(fexpr.getFunctionName())
                ||"Idescendants".equals(fexpr.getFunctionName())
                ||"Children".equals(fexpr.getFunctionName())
                ||"IChildrens".equals(fexpr.getFunctionName())
                ||"Siblings".equals(fexpr.getFunctionName())
                ||"ISiblings".equals(fexpr.getFunctionName())
                ||"Ancestors".equals(fexpr.getFunctionName())
                ||"IAncestors".equals(fexpr.getFunctionName())
                ||"Remove".equals(fexpr.getFunctionName())
                ||"Self".equals(fexpr.getFunctionName())
                ||"Leafs".equals(fexpr.getFunctionName())
                ||"NotLeafs".equals(fexpr.getFunctionName())){
            verify = true;
        }
        return verify;
    }


    public static Map<String, Member> Self(FunctionExpr fexpr, Model model){
        Map<String, Member> memberMap = new LinkedHashMap<>();
        if(fexpr == null || fexpr.getParams() == null || fexpr.getParams().isEmpty() || model == null) {
            return memberMap;
        }
        Member member = null;
        // Members are looked up through the model's cache helper, keyed by model id, rather than
        // by range.
        IModelCacheHelper mch = ModelCacheContext.getOrCreate(model.getId());
        for(IExpress express : fexpr.getParams()){
            if(express instanceof MemberSetExpr){
                MemberSetExpr memberSetExpr = (MemberSetExpr)express;
                Dimension dim = model.getDimension(memberSetExpr.getDimNumber());
                if(dim == null)
                    continue;
                for(String memberNumber : memberSetExpr.getMembers()){
                    // Looks up the number under the dimension's own number from the model, and
                    // skips numbers the cache cannot find.
                    member = mch.getMemberByAnyView(dim.getNumber(), memberNumber);
                    if(member != null)
                        memberMap.put(member.getNumber(),member);
                }
            }else if(express instanceof MemberExpr){
                MemberExpr mexpr = (MemberExpr)express;
                String memberNumber = "";
                memberNumber = mexpr.getNumber();
                Dimension dim = model.getDimension(mexpr.getDimNumber());
                if(dim == null)
                    continue;
                // A single member expression is resolved the same way; an unknown dimension skips
                // the param entirely.
                member = mch.getMemberByAnyView(dim.getNumber(),memberNumber);
                if(member != null)
                    memberMap.put(member.getNumber(),member);
            }
        }
        return memberMap;
    }


    public static Map<String, Member> Descendants(FunctionExpr fexpr, Model model) {
        return FunctionExprServiceHelper.Descendants(fexpr, model, false);
    }

    public static Map<String, Member> Idescendants(FunctionExpr fexpr, Model model) {
        return FunctionExprServiceHelper.Descendants(fexpr, model, true);
    }

    /**
     * Collects the members for each param in turn. A number produced by an earlier param keeps its
     * position, but putAll stores the later Member object for it.
     */
    private static Map<String, Member> Descendants(FunctionExpr fexpr, Model model, boolean hasSelf){
        Map<String, Member> memberMap = new LinkedHashMap<>();
        if(fexpr == null || fexpr.getParams() == null || fexpr.getParams().isEmpty() || model == null) {
            return memberMap;
        }
        Map<String, Member> tmpMaps = null;
        for(IExpress express : fexpr.getParams()) {
            if(express instanceof MemberExpr) {
                tmpMaps = Descendants((MemberExpr) express, model, hasSelf);
            }else if(express instanceof MemberSetExpr) {
                tmpMaps = Descendants((MemberSetExpr) express, model, hasSelf);
            }else {
                tmpMaps = null;
            }
            if(tmpMaps != null && !tmpMaps.isEmpty()) {
                memberMap.putAll(tmpMaps);
            }
        }
        return memberMap;
    }

    public static Map<String, Member> Children(FunctionExpr fexpr, Model model) {
        return FunctionExprServiceHelper.Children(fexpr, model, false);
    }

    public static Map<String, Member> IChildrens(FunctionExpr fexpr, Model model) {
        return FunctionExprServiceHelper.Children(fexpr, model, true);
    }

    /**
     * Same merge as Descendants, with the direct-sub ranges; hasSelf selects the range without
     * _EXCLUDE.
     */
    private static Map<String, Member> Children(FunctionExpr fexpr, Model model, boolean hasSelf){
        Map<String, Member> memberMap = new LinkedHashMap<>();
        if(fexpr == null || fexpr.getParams() == null || fexpr.getParams().isEmpty() || model == null) {
            return memberMap;
        }
        Map<String, Member> tmpMaps = null;
        for(IExpress express : fexpr.getParams()) {
            if(express instanceof MemberExpr) {
                tmpMaps = Children((MemberExpr) express, model, hasSelf);
            }else if(express instanceof MemberSetExpr) {
                tmpMaps = Children((MemberSetExpr) express, model, hasSelf);
            }else {
                tmpMaps = null;
            }
            if(tmpMaps != null && !tmpMaps.isEmpty()) {
                memberMap.putAll(tmpMaps);
            }
        }
        return memberMap;
    }

    /**
     * Instance methods like this one can run only because run passes a new instance as the invoke
     * target.
     */
    public Map<String, Member> Siblings(FunctionExpr fexpr, Model model) {
        return Siblings(fexpr, model, false);
    }

    public Map<String, Member> ISiblings(FunctionExpr fexpr, Model model) {
        return Siblings(fexpr, model, true);
    }

    private Map<String, Member> Siblings(FunctionExpr fexpr, Model model, boolean hasSelf){
        Map<String, Member> memberMap = new LinkedHashMap<>();
        if(fexpr == null || fexpr.getParams() == null || fexpr.getParams().isEmpty() || model == null) {
            return memberMap;
        }
        Map<String, Member> tmpMaps = null;
        for(IExpress express : fexpr.getParams()) {
            if(express instanceof MemberExpr) {
                tmpMaps = Siblings((MemberExpr) express, model, hasSelf);
            }else if(express instanceof MemberSetExpr) {
                tmpMaps = Siblings((MemberSetExpr) express, model, hasSelf);
            }else {
                tmpMaps = null;
            }
            if(tmpMaps != null && !tmpMaps.isEmpty()) {
                memberMap.putAll(tmpMaps);
            }
        }
        return memberMap;
    }

    public Map<String, Member> Ancestors(FunctionExpr fexpr, Model model){
        return Ancestors(fexpr, model, false);
    }

    public Map<String, Member> IAncestors(FunctionExpr fexpr, Model model){
        return Ancestors(fexpr, model, true);
    }

    /**
     * Same per-param merge, with hasSelf choosing ANCESTOR or ANCESTOR_EXCLUDE.
     */
    private Map<String, Member> Ancestors(FunctionExpr fexpr, Model model, boolean hasSelf){
        Map<String, Member> memberMap = new LinkedHashMap<>();
        if(fexpr == null || fexpr.getParams() == null || fexpr.getParams().isEmpty() || model == null) {
            return memberMap;
        }
        Map<String, Member> tmpMaps = null;
        for(IExpress express : fexpr.getParams()) {
            if(express instanceof MemberExpr) {
                tmpMaps = Ancestors((MemberExpr) express, model, hasSelf);
            }else if(express instanceof MemberSetExpr) {
                tmpMaps = Ancestors((MemberSetExpr) express, model, hasSelf);
            }else {
                tmpMaps = null;
            }
            if(tmpMaps != null && !tmpMaps.isEmpty()) {
                memberMap.putAll(tmpMaps);
            }
        }
        return memberMap;
    }
    
    /**
     * Leafs keeps members whose isLeaf is true and NotLeafs keeps those whose isLeaf is false.
     * Both filter the same descendant set.
     */
    public static Map<String, Member> Leafs(FunctionExpr fexpr, Model model){
        return Leafs(fexpr, model, true);
    }
    
    public static Map<String, Member> NotLeafs(FunctionExpr fexpr, Model model){
        return Leafs(fexpr, model, false);
    }

    private static Map<String, Member> Descendants(MemberExpr member, Model model, boolean hasSelf){
        // The flag picks between the range constants: true selects ALL and false selects
        // ALL_EXCLUDE. The other range helpers below follow the same pattern with their own
        // constants.
        return getMembers(member, model, hasSelf ? RangeEnum.ALL.getIndex() : RangeEnum.ALL_EXCLUDE.getIndex());
    }

    private static Map<String, Member> Descendants(MemberSetExpr member, Model model, boolean hasSelf){
        return getMembers(member, model, hasSelf ? RangeEnum.ALL.getIndex() : RangeEnum.ALL_EXCLUDE.getIndex());
    }

    private static Map<String, Member> Children(MemberExpr member, Model model, boolean hasSelf){
        return getMembers(member, model, hasSelf ? RangeEnum.DIRECTSUB.getIndex() : RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
    }

    private static Map<String, Member> Children(MemberSetExpr member, Model model, boolean hasSelf){
        return getMembers(member, model, hasSelf ? RangeEnum.DIRECTSUB.getIndex() : RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
    }

    private static Map<String, Member> Siblings(MemberExpr member, Model model, boolean hasSelf){
        return getMembers(member, model, hasSelf ? RangeEnum.PEERS.getIndex() : RangeEnum.PEERS_EXCLUDE.getIndex());
    }

    private static Map<String, Member> Siblings(MemberSetExpr member, Model model, boolean hasSelf){
        return getMembers(member, model, hasSelf ? RangeEnum.PEERS.getIndex() : RangeEnum.PEERS_EXCLUDE.getIndex());
    }

    private static Map<String, Member> Ancestors(MemberExpr member, Model model, boolean hasSelf){
        return getMembers(member, model, hasSelf ? RangeEnum.ANCESTOR.getIndex() : RangeEnum.ANCESTOR_EXCLUDE.getIndex());
    }

    private static Map<String, Member> Ancestors(MemberSetExpr member, Model model, boolean hasSelf){
        return getMembers(member, model, hasSelf ? RangeEnum.ANCESTOR.getIndex() : RangeEnum.ANCESTOR_EXCLUDE.getIndex());
    }

    private static Map<String, Member> getMembers(MemberExpr member, Model model, int rang){
        Map<String, Member> memberMap = new LinkedHashMap<>();
        // A missing dimension number or member number yields an empty map without querying the
        // cache.
        if(member == null || member.getDimNumber() == null || member.getNumber() == null) {
            return memberMap;
        }
        List<Member> members = ModelCacheServiceHelper.getMember(model, member.getDimNumber(), member.getNumber(), rang);
        if(members != null){
            for (Member m : members){
                memberMap.put(m.getNumber(), m);
            }
        }
        return memberMap;
    }

    private static Map<String, Member> getMembers(MemberSetExpr member, Model model, int rang){
        Map<String, Member>  memberMap = new LinkedHashMap<>(16);
        if(member == null || member.getDimNumber() == null || member.getMembers() == null || member.getMembers().isEmpty()) {
            return memberMap;
        }
        List<Member> members = new ArrayList<>(16);
        // Tracks numbers already taken, so the first Member returned for a number wins. For
        // example, if "A" yields [A, X] and "B" yields [B, X], the result is A, X, B, with X taken
        // from A's list.
        Set<String> numbers = new HashSet<>();
        for(String memberNumber : member.getMembers()){
            List<Member> tmpLists = ModelCacheServiceHelper.getMember(model, member.getDimNumber(), memberNumber, rang);
            if(tmpLists != null){
                for (Member m : tmpLists) {
                    if(numbers.contains(m.getNumber()))
                        continue;
                    numbers.add(m.getNumber());
                    members.add(m);
                }
            }
        }
        for (Member m : members) {
            memberMap.put(m.getNumber(), m);
        }
        return memberMap;
    }

    private static Map<String, Member> Leafs(FunctionExpr fexpr, Model model, boolean hasLeaf){
        Map<String, Member> memberMap = new LinkedHashMap<>();
        if(fexpr == null || fexpr.getParams() == null || fexpr.getParams().isEmpty() || model == null) {
            return memberMap;
        }
        Map<String, Member> tmpMaps = null;
        for(IExpress express : fexpr.getParams()) {
            if(express instanceof MemberExpr) {
                // Starts from the range Idescendants uses (hasSelf true), so the starting member
                // itself can pass the leaf filter too.
                tmpMaps = Descendants((MemberExpr) express, model, true);
                getLeafs(memberMap, tmpMaps, hasLeaf);
            }else if(express instanceof MemberSetExpr) {
                tmpMaps = Descendants((MemberSetExpr) express, model, true);
                getLeafs(memberMap, tmpMaps, hasLeaf);
            }
        }
        return memberMap;
    }

    private static void getLeafs(Map<String, Member> memberMap ,Map<String, Member> tmpMaps, boolean hasLeaf){
        if(memberMap == null || tmpMaps == null || tmpMaps.isEmpty()) {
            return;
        }
        for(Member member : tmpMaps.values()){
            // hasLeaf true keeps leaves and false keeps non-leaves. The entries are added straight
            // into the caller's map.
            if(hasLeaf == member.isLeaf()){
                memberMap.put(member.getNumber(), member);
            }
        }
    }
}
